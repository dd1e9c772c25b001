/*
 * Immutable record of one structural change: a link plus whether it is added, removed or reversed.
 * toString renders it as "KIND: From -> To" using the end nodes' names.
 */
package com.selreto.learning.structure;

import com.selreto.Link;

final class LinkMove
{
    private MoveType kind;

    public final MoveType getType()
    {
        return kind;
    }

    private Link link;

    public final Link getLink()
    {
        return link;
    }

    public final String toString()
    {
        return String.format("%s: %s -> %s", kind.toString(), link.getFrom().getName(), link.getTo().getName());
    }

    public LinkMove(Link link, MoveType kind)
    {
        if (link == null)
        {
            throw new NullPointerException("link");
        }

        // An ADD move needs a link not yet attached to any network. REMOVE and REVERSE need one
        // already in a network, and a mismatch throws IllegalStateException.
        if (kind == MoveType.ADD)
        {
            if (link.getNetwork() != null)
            {
                throw new IllegalStateException();
            }
        }
        else
        {
            if (link.getNetwork() == null)
            {
                throw new IllegalStateException();
            }
        }

        this.link = link;
        this.kind = kind;
    }
}
