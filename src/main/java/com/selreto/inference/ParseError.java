/*
 * Error value made from an offset, a length, an ErrorCode and optional arguments. The shorter
 * constructors supply an offset and length of zero, or an empty argument array.
 */
package com.selreto.inference;

final class ParseError
    {

        private ParseError(int offset, int length, ErrorCode errorCode, Object... arguments)
        {
        }

        ParseError(int offset, int length, ErrorCode errorCode)
        {
            this(offset, length, errorCode, new Object[0]);
        }

        ParseError(ErrorCode errorCode, Object... args)
        {
            this(0, 0, errorCode, args);
        }

        ParseError(ErrorCode errorCode)
        {
            this(0, 0, errorCode);
        }
    }
