/*
 * Classifies characters for identifier scanning. ASCII characters are decided by fixed code
 * ranges. Characters above 0x7f are decided by the Unicode category that
 * EvidenceScope.charCategory returns. The class also carries a distribution and a variable map as
 * plain get/set properties.
 */
package com.selreto.inference;

import com.selreto.Variable;

import java.util.Map;

class IdentifierChars
{
    /**
     * Accepts 'a'-'z', 'A'-'Z' and '_', and rejects every other ASCII character, digits included.
     * A non-ASCII character passes only when its category is a letter or letter-number category.
     */
    public static boolean isIdentifierStart(char ch)
    {
        // Below 'a', only 'A'-'Z' and '_' (0x5f) fall through to return true. For example '['
        // (0x5b) and '0' (0x30) return false.
        if (ch < 0x61)
        {
            if (ch < 0x41)
                return false;
            else if (ch > 0x5a && ch != 0x5f)
                return false;
        }
        else if (ch <= 0x7a)
            return true;
        else if (ch <= 0x7f)
            return false;
        else
            return IdentifierChars.isLetterCategory(EvidenceScope.charCategory(ch));

        return true;
    }

    /**
     * Has the same ASCII rules as isIdentifierStart, but also accepts '0'-'9'. Above ASCII it also
     * accepts decimal digits, connector punctuation, non-spacing and spacing-combining marks, and
     * format characters.
     */
    public static boolean isIdentifierPart(char ch)
    {
        if (ch < 0x61)
        {
            if (ch < 0x41)
            {
                if (ch >= 0x30 && ch <= 0x39)
                    return true;
                else
                    return false;
            }
            else if (ch > 0x5a && ch != 0x5f)
                return false;
        }
        else if (ch <= 0x7a)
        {
            return true;
        }
        else if (ch <= 0x7f)
        {
            return false;
        }
        else
        {
            UnicodeCategory cat = EvidenceScope.charCategory(ch);

            // Only characters outside the letter, digit and connector categories reach the mark
            // check. Format characters are accepted here as well, which matches
            // isIdentifierIgnorable.
            if (!IdentifierChars.isLetterCategory(cat) &&
                !(cat == UnicodeCategory.DECIMAL_DIGIT_NUMBER) &&
                !(cat == UnicodeCategory.CONNECTOR_PUNCTUATION))
            {
                boolean isMark;
                switch (cat)
                {
                    case NON_SPACING_MARK:
                    case SPACING_COMBINING_MARK:
                        isMark = true;
                        break;
                    default:
                        isMark = false;
                        break;
                }

                if (!isMark && !IdentifierChars.isFormatCategory(cat))
                {
                    return false;
                }
            }
        }

        return true;
    }

    private static boolean isLetterCategory(UnicodeCategory uc)
    {
        switch (uc)
        {
            case UPPERCASE_LETTER:
                return true;

            case LOWERCASE_LETTER:
                return true;

            case TITLECASE_LETTER:
                return true;

            case MODIFIER_LETTER:
                return true;

            case OTHER_LETTER:
                return true;

            case LETTER_NUMBER:
                return true;

            default:
                return false;
        }
    }

    /**
     * ASCII is never ignorable. Above 0x7f, only the FORMAT category counts.
     */
    static boolean isIdentifierIgnorable(char ch)
    {
        if (ch <= 0x7f)
        {
            return false;
        }

        return IdentifierChars.isFormatCategory(EvidenceScope.charCategory(ch));
    }

    private static boolean isFormatCategory(UnicodeCategory uc)
    {
        if (uc == UnicodeCategory.FORMAT)
        {
            return true;
        }

        return false;
    }

    private QueryDistribution distribution;

    public QueryDistribution getDistribution()
    {
        return distribution;
    }

    public void setDistribution(QueryDistribution value)
    {
        distribution = value;
    }

    private Map<Variable,Variable> variableMap;

    public Map<Variable,Variable> getVariableMap()
    {
        return variableMap;
    }

    public void setVariableMap(Map<Variable,Variable> value)
    {
        variableMap = value;
    }
}
