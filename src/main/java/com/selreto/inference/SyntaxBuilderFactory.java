/*
 * Hands out fresh builders: each call makes a new NodeArray, created with capacity 10, and wraps
 * it for typed or separated use.
 */
package com.selreto.inference;

final class SyntaxBuilderFactory {
    static NodeArray createBuilder()
    {
        return new NodeArray(10);
    }

    final <TNode extends Condition> TypedSyntaxListBuilder<TNode> createTypedBuilder() {
        return new TypedSyntaxListBuilder<TNode>(createBuilder());
    }

    final <TNode extends Condition> NodeBuilder<TNode> createSeparatedBuilder()
    {
        return new NodeBuilder(createBuilder());
    }
}
