package com.selreto.inference;

import com.selreto.Node;

import java.util.Map;

/**
 * Holds what the light single policy updating pass needs: a copy of the network in which the common
 * leaf utility is replaced by one copy per parent, those copies by name, and an engine on that copy.
 */
class PolicyState
    {
        public NetworkMirror network;
        public Map<String, Node> leafUtilities;
        public Inference inference;
    }
