package com.selreto.learning.parameters;

public final class DistributerContext {
    private String name;
    /**
    * Gets the name of this distributor.
    */
    public final String getName(){
        return name;
    }
    DistributerContext(String value){
        name = value;
    }
}
