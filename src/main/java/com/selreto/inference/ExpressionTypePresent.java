package com.selreto.inference;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class as being a type that is present in filter expressions.
 */
@Retention(RetentionPolicy.RUNTIME)
@interface ExpressionTypePresent
{
}
