package com.selreto;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// Marks types that are accessible from expressions
@Retention(RetentionPolicy.RUNTIME)
@interface ExpressionTypePresent {

}
