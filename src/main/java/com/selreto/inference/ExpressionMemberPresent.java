package com.selreto.inference;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member as being present in filter expressions.
 */
@Retention(RetentionPolicy.RUNTIME)
@interface ExpressionMemberPresent
{
}
