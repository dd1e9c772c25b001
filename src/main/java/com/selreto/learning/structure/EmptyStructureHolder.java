/*
 * Declares an empty package-private final class with no members.
 */
package com.selreto.learning.structure;

final class EmptyStructureHolder
{
}
