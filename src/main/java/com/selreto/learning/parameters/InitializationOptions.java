package com.selreto.learning.parameters;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
* Specifies desired initialization behavior.
*/
public final class InitializationOptions implements Cloneable {

    final InitializationOptions copy(){
        // so we can use memberwise clone
        try {
            return (InitializationOptions)clone();
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException();
        }
    }

    final void writeXml(XMLStreamWriter writer) throws XMLStreamException{    
        writer.writeAttribute("samplingProbability", XmlNumbers.formatDouble(samplingProbability));
        writer.writeAttribute("maximumSupport", String.valueOf(maximumSupport));
        writer.writeAttribute("initializeDistributions", XmlNumbers.formatBoolean(initializeDistributions));
        String str;
        switch (method){
            case AUTO:
                str="auto";
                break;
            case CLUSTERING:
                str="clustering";
                break;
            case SAMPLING:
                str="randomSampling";
                break;
            default:
                throw new IllegalStateException();
        }
        writer.writeAttribute("method", str);
    }

    final void readXml(XMLStreamReader reader){   
        samplingProbability = XmlNumbers.parseDouble(reader.getAttributeValue("", "samplingProbability"));
        maximumSupport = XmlNumbers.parseInt(reader.getAttributeValue("", "maximumSupport"));
        initializeDistributions = XmlNumbers.parseBoolean(reader.getAttributeValue("", "initializeDistributions"));
        String str;
        if(!XmlNumbers.isNullOrEmpty(str = reader.getAttributeValue("", "method"))){
            InitializationMethod method;
            switch (str){
                case "auto":
                    method = InitializationMethod.AUTO;
                    break;
                case "clustering":
                    method = InitializationMethod.CLUSTERING;
                    break;
                case "randomSampling":
                    method = InitializationMethod.SAMPLING;
                    break;
                default:
                    throw new IllegalStateException();
            }
            this.method=method;
        }
    }
    
    private boolean initializeDistributions=true;
    
    // default setting
    private static final InitializationMethod defaultMethod = InitializationMethod.AUTO;
    
    private double samplingProbability = 0.05;
    private int maximumSupport = 5;

    /**
    * Create a new InitializationOptions instance.
    */
    InitializationOptions(){
        method = defaultMethod;
    }

    /**
    * Gets a value indicating whether distributions should be initialized prior
    * to learning parameters. The default value is true.
    *
    * @return A value indicating whether distributions should be initialized
    * prior to learning parameters.
    */
    public final boolean getInitializeDistributions() {
        return initializeDistributions;
    }

    /**
    * Sets a value indicating whether distributions should be initialized prior
    * to learning parameters. The default value is true.
    *
    * @param value A value indicating whether distributions should be initialized
    * prior to learning parameters.
    */
    public final void setInitializeDistributions(boolean value) {
        if (initializeDistributions == value) {
            return;
        }
        initializeDistributions = value;
    }

    private InitializationMethod method;

    
    /**
    * Gets the initialization method. By default this is InitializationMethod.AUTO.
    * 
    * @return The initialization method.
    */
    public final InitializationMethod getMethod() {
        return method;
    }

    /**
    * Sets the initialization method. By default this is InitializationMethod.AUTO.
    * 
    * @param value The initialization method.
    */
    public final void setMethod(InitializationMethod value) {
        if (method == value) {
            return;
        }
        method = value;
    }
    
    /**
    * Overrides the base implementation.
    *
    * @return A string representation of this instance.
    */
    @Override
    public final String toString(){
        return "";
    }
    
    /**
    * Gets the maximum support (samples) per cluster when using clustering initialization.
    * 
    * @return The maximum support.
    */
    public final int getMaximumSupport(){
        return maximumSupport;
    }
    
    /**
    * Sets the maximum support (samples) per cluster when using clustering initialization. Default is 5.
    * 
    * @param value The maximum support.
    */
    public final void setMaximumSupport(int value){
        if (value<0){
            throw new IllegalArgumentException("Value cannot be negative.");
        }
        if (maximumSupport==value){
            return;
        }
        maximumSupport=value;
    }
    
    /**
    * Gets the sampling probability when using random sampling initialization.
    * 
    * @return The sampling probability.
    */
    public final double getSamplingProbability(){
        return samplingProbability;
    }

    /**
    * Sets the sampling probability when using random sampling initialization. The default is 0.05.
    * 
    * @param value The sampling probability.
    */
    public final void setSamplingProbability(double value){
        if (value < 0 || value > 1){
            throw new IllegalArgumentException("Value must be between 0 and 1");
        }
        if (samplingProbability == value){
            return;
        }
        samplingProbability = value;        
    }
}
