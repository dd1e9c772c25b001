package com.selreto.inference;

/**
 Describes how to handle query evidence.
*/
public enum QueryEvidenceMode
{
    /**
     Retain the query evidence.
    */
    RETAIN_QUERY_EVIDENCE,
    /**
     Retract the query evidence.
    */
    RETRACT_QUERY_EVIDENCE
}
