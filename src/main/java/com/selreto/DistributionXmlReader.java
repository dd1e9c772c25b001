/*
 * Parses the kind attribute of a distribution element and keeps a stack of NetworkUtils objects
 * during nested reading.
 */
package com.selreto;

import java.util.Stack;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class DistributionXmlReader
{
    /**
     * push, pop, peek and depth all delegate to this stack, so pop or peek on an empty stack
     * throws EmptyStackException.
     */
    private Stack<NetworkUtils> elements = new Stack<NetworkUtils>();
    /**
     * A missing or empty kind defaults to PROBABILITY. The exact, case-sensitive names
     * probability, experience and fading map to their kinds, and any other value raises an
     * XMLStreamException that names it.
     */
    static NodeDistributionKind parseKind(XMLStreamReader reader)
        throws XMLStreamException
    {
        String value = reader.getAttributeValue("", "kind");
        if (NetworkUtils.isNullOrEmpty(value))
        { 
            return NodeDistributionKind.PROBABILITY;
        }
        if (value != null && value.equals("probability"))
        {
            return NodeDistributionKind.PROBABILITY;
        }
        else if (value != null && value.equals("experience"))
        {
            return NodeDistributionKind.EXPERIENCE;
        }
        else if (value != null && value.equals("fading"))
        {
            return NodeDistributionKind.FADING;
        }
        else
        {
            throw new XMLStreamException(String.format("Kind [%s] not recognized", value));
        }
    }
    
    public void push(NetworkUtils obj)
    {
        this.elements.push(obj);
    }
    
    public int depth()
    {
        return this.elements.size();
    }
    
    public NetworkUtils pop()
    {
        return this.elements.pop();
    }

    public NetworkUtils peek()
    {
        return this.elements.peek();
    }    
}
