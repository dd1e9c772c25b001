/*
 * Reads characters from a string through a growable window buffer and keeps a mark so the text of
 * the current token can be sliced out; it also decodes backslash-u and backslash-U escapes. A text
 * position is the window's start plus a buffer index. peek and read fill the window lazily, and
 * seek moves within the window or reloads it at the target. The escape decoders return the decoded
 * char and pass out a trailing low surrogate and an optional ParseError through CharRef and
 * CharState holders. Some of them consume the escape and others seek back to where they began.
 */
package com.selreto.inference;

import java.io.Closeable;

final class CharReader implements Closeable
    {
        /**
         * Window onto the text: buffer[0] is the character at text offset start, and only the
         * first bufferLength entries hold data.
         */
        private char[] buffer;
        private int bufferLength;
        private final int length;
        /**
         * Read index into buffer, not a text offset; getPosition adds start to it.
         */
        private int index;
        private int start;
        /**
         * Buffer index of the mark; fillBuffer keeps every character from here onward, so
         * getMarkedText can slice them out of the array.
         */
        private int markIndex;

        private final String text;

        public CharReader(final String text)
        {
            this.text = text;
            this.start = 0;
            this.index = 0;
            this.length = text.length();
            final int initialBufferSize = 2048;
            // bufferLength stays 0 here, so the first peek goes through fillBuffer.
            this.buffer = new char[initialBufferSize];
            this.markIndex = 0;
        }

        public final void close()
        {
            if (buffer != null)
            {
                buffer = null;
            }
        }

        public final int getPosition()
        {
            return start + index;
        }

        public final int getIndex()
        {
            return index;
        }

        public final char[] getBuffer()
        {
            return buffer;
        }

        public final int getBufferLength()
        {
            return bufferLength;
        }

        public final int getMarkPosition()
        {
            return start + markIndex;
        }

        public final int getMarkDistance()
        {
            // Characters read since setMark; a seek that reloads the window moves the mark to the
            // seek target, giving 0.
            return index - markIndex;
        }

        public final void setMark()
        {
            markIndex = index;
        }

        public final void seek(final int position)
        {
            final int bufferIndex = position - start;
            // A target inside the window, including the position just past its last character,
            // only moves index and keeps the mark.
            if (bufferIndex >= 0 && bufferIndex <= bufferLength)
            {
                index = bufferIndex;
                return;
            }
            // Otherwise the window is reloaded from position with up to buffer.length characters;
            // for text of length 100, seek(150) gives end 100 and count 0, which leaves an empty
            // window.
            final int end = Math.min(text.length(), position + buffer.length);
            final int count = Math.max(end - position, 0);
            if (count > 0)
            {
                text.getChars(position, position + count, buffer, 0);
            }
            // Reloading drops the old mark, so marked text afterwards begins at position.
            markIndex = 0;
            index = 0;
            start = position;
            bufferLength = count;
        }

        /**
         * Extends the window once index has reached bufferLength and returns whether any
         * characters were added; a position short of bufferLength needs no work.
         */
        private boolean fillBuffer()
        {
            if (index >= bufferLength)
            {
                if (getPosition() >= length)
                {
                    return false;
                }
                // Compacts when more than a quarter of the window lies before the mark: with
                // bufferLength 2048 and markIndex 1000, the 1048 characters from the mark move to
                // the front and start grows by 1000.
                if (markIndex > bufferLength / 4)
                {
                    System.arraycopy(buffer,markIndex, buffer,0, bufferLength - markIndex);
                    bufferLength -= markIndex;
                    index -= markIndex;
                    start += markIndex;
                    markIndex = 0;
                }
                // A window that is still full after compaction doubles, for example from 2048 to
                // 4096, so the characters from the mark stay in the array.
                if (bufferLength >= buffer.length)
                {
                    final char[] replacement = new char[buffer.length << 1];
                    System.arraycopy(buffer,0, replacement,0, bufferLength);
                    buffer = replacement;
                }
                // Copies as much of the remaining text as fits in the free tail of the array.
                final int count = Math.min(length - (start + bufferLength), buffer.length - bufferLength);
                text.getChars(start + bufferLength, start + bufferLength + count, buffer, bufferLength);
                bufferLength += count;
                return count > 0;
            }
            return true;
        }

        final boolean isAtEnd()
        {
            if (index >= bufferLength && getPosition() >= length)
            {
                return true;
            }
            return false;
        }

        /**
         * Moves without bounds or fill checks; the next peek refills the window if index has run
         * past its end.
         */
        public final void advance()
        {
            index++;
        }

        public final void skip(final int count)
        {
            index += count;
        }

        /**
         * U+FFFF is the end sentinel from peek, so read does not move index past the end of the
         * text.
         */
        public final char read()
        {
            final char ch = peek();
            if (ch != '\uFFFF')
            {
                advance();
            }
            return ch;
        }

        public final char peek()
        {
            if (index >= bufferLength && !fillBuffer())
            {
                return '\uFFFF';
            }
            return buffer[index];
        }

        /**
         * Looks offset characters beyond the current one without moving; at a backslash,
         * peekAhead(1) returns the escape letter.
         */
        public final char peekAhead(final int offset)
        {
            final int before = getPosition();
            skip(offset);
            char ch;
            if (index >= bufferLength && !fillBuffer())
            {
                ch = '\uFFFF';
            }
            else
            {
                ch = buffer[index];
            }
            // Seeking back costs nothing while before is still inside the window; if a refill
            // compacted it away, seek reloads from before and resets the mark.
            seek(before);
            return ch;
        }

        public final boolean isUnicodeEscapeStart()
        {
            if (peek() == '\\')
            {
                final char ch = peekAhead(1);
                if (ch == 'U' || ch == 'u')
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the character at the current position with any escape decoded and consumes
         * nothing; after receives a low surrogate for a supplementary escape and U+FFFF otherwise.
         */
        public final char readEscapedChar(final CharRef<Character> after)
        {
            char afterValue = after.value;
            try
            {
                if (isUnicodeEscapeStart())
                {
                    CharRef<Character> afterRef = new CharRef(afterValue);
                    final char ch = readCharRestoring(afterRef);
                    afterValue = afterRef.value;
                    return ch;
                }
                afterValue = '\uFFFF';
                return peek();
            }
            finally
            {
                // Set in finally so the holder is written even if decoding throws.
                after.value = afterValue;
            }
        }

        /**
         * Needs the reader to sit on the escape's backslash, because readUnicodeEscape skips the
         * first character unchecked. It decodes in impure mode, so no ParseError is made, and then
         * seeks back to pos.
         */
        public final char readCharRestoring(final CharRef<Character> after)
        {
            char afterValue = after.value;
            try
            {
                final int pos = getPosition();
                 CharState<Character, ParseError> afterState;
                final char ch = readUnicodeEscape(true, afterState = new CharState(afterValue, null));afterValue = afterState.value;
                seek(pos);
                return ch;
            }
            finally
            {
                after.value = afterValue;
            }
        }

        /**
         * Consumes one logical character: either a whole backslash-u or backslash-U escape,
         * decoded with error reporting, or one plain character, for which the state is cleared to
         * U+FFFF and null.
         */
        public final char readCharWithState(final CharState<Character, ParseError> state)
        {
            char afterValue = state.value;
            ParseError afterError = state.error;
            try
            {
                char ch = peek();
                if (ch == '\\')
                {
                    final char ch2 = peekAhead(1);
                    if (ch2 == 'U' || ch2 == 'u')
                    {
                        CharState<Character, ParseError> afterState;
                        ch = readUnicodeEscape(false, afterState = new CharState(afterValue, afterError));afterValue = afterState.value;afterError = afterState.error;
                        return ch;
                    }
                }
                afterValue = '\uFFFF';
                afterError = null;
                // At the end of the text, ch is the U+FFFF sentinel and the position stays put.
                if (!isAtEnd())
                {
                    advance();
                }
                return ch;
            }
            finally
            {
                state.value = afterValue;
                state.error = afterError;
            }
        }

        /**
         * Decodes like readCharWithState does for an escape but restores the position afterwards.
         * It assumes a backslash is current and does not check for one.
         */
        public final char peekCharWithState(final CharState<Character, ParseError> state)
        {
            char afterValue = state.value;
            ParseError afterError = state.error;
            try
            {
                final int pos = getPosition();
                 CharState<Character, ParseError> afterState;
                final char ch = readUnicodeEscape(false, afterState = new CharState(afterValue, afterError));afterValue = afterState.value;afterError = afterState.error;
                seek(pos);
                return ch;
            }
            finally
            {
                state.value = afterValue;
                state.error = afterError;
            }
        }

        /* On a malformed escape the last character looked at is returned. */
        private char readUnicodeEscape(final boolean impure, final CharState<Character, ParseError> state)
        {
            char afterValue = state.value;
            ParseError afterError = state.error;
            try
            {
                afterValue = '\uFFFF';
                afterError = null;
                final int start = getPosition();
                char ch;
                ch = peek();
                // Skips the backslash; ch becomes the escape letter.
                advance();
                ch = peek();
                if (ch == 'U')
                {
                    long codePoint;
                    codePoint = 0L;
                    advance();
                    // A backslash U with no hex digit after it is an error and returns 'U'.
                    if (!EvidenceScope.hexDigit(peek()))
                    {
                        if (!impure)
                        {
                            afterError = createError(start);
                        }
                        return ch;
                    }
                    int j;
                    j = 0;
                    // Reads up to 8 hex digits into a long, which 8 digits cannot overflow. A
                    // shorter run is flagged, but the digits read so far are still used: backslash
                    // U41z gives 'A' together with an error.
                    while (j < 8)
                    {
                        ch = peek();
                        if (EvidenceScope.hexDigit(ch))
                        {
                            codePoint = (codePoint << 4) + EvidenceScope.hexValue(ch);
                            advance();
                            j++;
                            continue;
                        }
                        else
                        {
                            if (!impure)
                            {
                                afterError = createError(start);
                            }
                            break;
                        }
                    }
                    // Values above 0x10FFFF are rejected; ch is then either the last digit read or
                    // the character that ended the run.
                    if (codePoint > Character.MAX_CODE_POINT)
                    {
                        if (!impure)
                        {
                            afterError = createError(start);
                        }
                        return ch;
                    }
                    CharRef<Character> afterRef = new CharRef('\uFFFF');
                    final char result = encodeCodePoint(codePoint, afterRef);
                    afterValue = afterRef.value;
                    return result;
                }
                // Any letter other than 'U' takes the 4-digit path; backslash u0041 gives 'A'.
                int code;
                code = 0;
                advance();
                if (EvidenceScope.hexDigit(peek()))
                {
                    int count = 0;
                    while (count < 4)
                    {
                        final char digit = peek();
                        if (EvidenceScope.hexDigit(digit))
                        {
                            code = (code << 4) + EvidenceScope.hexValue(digit);
                            advance();
                            count++;
                            continue;
                        }
                        else
                        {
                            // A run shorter than 4 digits is reported only when the letter was
                            // lowercase 'u', and the partial value is still returned.
                            if (ch == 'u' && !impure)
                            {
                                afterError = createError(start);
                            }
                            break;
                        }
                    }
                    return (char) code;
                }
                // With no hex digit after the letter, the letter itself is returned.
                if (!impure)
                {
                    afterError = createError(start);
                }
                return ch;
            }
            finally
            {
                state.value = afterValue;
                state.error = afterError;
            }

        }

        /**
         * The offset is measured from the mark and the length covers what the escape consumed:
         * with the mark at 10, the backslash at 12 and the position at 15, offset is 2 and length
         * is 3.
         */
        private ParseError createError(final int index)
        {
            return new ParseError(index - getMarkPosition(), getPosition() - index, ErrorCode.E_R_R__ILLEGAL_ESCAPE);
        }

        public final String getText()
        {
            return text;
        }

        public final String getMarkedText()
        {
            return sliceText(getMarkPosition(), getMarkDistance());
        }

        /**
         * Common tokens of one to three characters come back as string literals rather than new
         * copies; anything else is copied from the window, which still holds everything from the
         * mark onward.
         */
        private String sliceText(final int start, final int distance)
        {
            final int bufferIndex = start - this.start;
            switch (distance)
            {
                case 0:
                    return "";
                case 1:
                    if (buffer[bufferIndex] == ' ')
                    {
                        return  " ";
                    }
                    if (buffer[bufferIndex] == '\n')
                    {
                        return "\n";
                    }
                    break;
                case 2:
                {
                    if (buffer[bufferIndex] == '\r' && buffer[bufferIndex + 1] == '\n')
                    {
                        return "\r\n";
                    }
                    
                    if (buffer[bufferIndex] == '/' && buffer[bufferIndex + 1] == '/')
                    {
                        return  "//";
                    }
                    break;
                }
                case 3:
                    if (buffer[bufferIndex] == '/' && buffer[bufferIndex + 1] == '/' && buffer[bufferIndex + 2] == ' ')
                    {
                        return "// ";
                    }
                    break;
            }
            return new String(buffer,bufferIndex, distance);
        }

        /* Returns the high surrogate for supplementary code points and passes the low one out. */
        private static char encodeCodePoint(final long codePoint, final CharRef<Character> after)
        {
            char afterValue = after.value;
            // Values below 0x10000 fit in one char and leave no low surrogate.
            if (codePoint < Character.MIN_SUPPLEMENTARY_CODE_POINT)
            {
                after.value = '\uFFFF';
                return (char) codePoint;
            }
            try
            {
                // For 0x1F600, the offset 0xF600 gives low 0xDC00 + 0x200 = 0xDE00 and high 0xD800
                // + 0x3D = 0xD83D.
                afterValue = (char)((codePoint - Character.MIN_SUPPLEMENTARY_CODE_POINT) % 1024L + Character.MIN_LOW_SURROGATE);
                return (char)((codePoint - Character.MIN_SUPPLEMENTARY_CODE_POINT) / 1024L + Character.MIN_HIGH_SURROGATE);
            }
            finally
            {
                after.value = afterValue;
            }
        }
    }
