/*
 * Keeps a weighted running mean and covariance for a fixed number of continuous variables, with
 * the covariance held as a lower triangle divided by the total support. addSample adds weighted
 * samples, addGaussian adds whole conditional Gaussian components and update merges other
 * statistics; each moves the mean by the new weight's share k and scales the old covariance by l,
 * the old share. reset clears all of it, accumulateOuterProducts folds the mean into the
 * covariance, and writeXml and readXml store and restore the support, mean and triangle.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.VariableMap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

final class GaussianSufficientStatistics implements SufficientStatistics {
    public final class XmlElements {
        public static final String GaussianStatistics = "GaussianStatistics";
        public static final String SortedVariables = "SortedVariables";
        public static final String VariableContext = "VariableContext";
        public static final String Mean = "Mean";
        public static final String MeanValue = "MeanValue";
        public static final String Covariance = "Covariance";
        public static final String CovarianceValue = "CovarianceValue";
    }
    /**
     * In these names, h indexes a mean entry, and h1 and h2 give the row and column of a
     * covariance entry.
     */
    public final class XmlAttributes {
        public static final String Support = "support";
        public static final String Variable = "variable";
        public static final String Time = "time";
        public static final String H = "h";
        public static final String H1 = "h1";
        public static final String H2 = "h2";
        public static final String Value = "value";
    }

    // weighted incremental algorithm for mean and covariance

    private double support;
    private double[] mean;
    private int variableCount;
    
    // lower-triangular covariance, normalized by the total support
    private double[][] covariance;
    
    /**
     * Scratch space holding each variable's distance from the old mean during one update, so row i
     * can pair it with the deltas already computed for rows below i.
     */
    private double[] delta;

    @Override
    public final double getMean(int i){return mean[i];}

    @Override
    public final double getVariance(int i){
        // Rounding in the incremental updates can push a diagonal slightly below zero, so it is
        // clamped to 0.
        double value = covariance[i][i];
        if(value<0){
        	return 0;
        }
        return value;
    }
    
    @Override
    public final double getCovariance(int i, int j){
        if(i==j){
            return getVariance(i);
        }

        // Only the lower triangle is stored, so a pair above the diagonal is read from its
        // mirrored position.
        if(i>j){
            return covariance[i][j];
        }
        
        return covariance[j][i];
    }

    public final void update(SufficientStatistics other){
        // The interface exposes support as a log, so an empty source gives negative infinity, exp
        // turns that back into 0 and the merge is skipped.
        double supp = Math.exp(other.getLogSupport());
        if(supp==0.0){
            return;
        }

        double ts = support + supp;

        // Example: support 1, mean 0, variance 0 merged with support 1, mean 2, variance 0 gives
        // ts 2, k and l 0.5, delta 2, a mean of 1 and a variance of 0.5*(0+0.5*4)+0 = 1, which is
        // the variance of {0, 2}.
        double k = supp / ts;
        double l = support / ts; // = 1-k but more precise

        for(int i=0;i<variableCount; i++){
            double delta = other.getMean(i) - mean[i];
            this.delta[i] = delta;
            mean[i] += k * delta;
            covariance[i][i] = l * (covariance[i][i] + k * delta * delta) + k * other.getCovariance(i,i);
            // Only j below i is visited, and delta[j] for each of those was already set earlier in
            // this loop.
            for(int j=0;j<i;j++){
                double deltaj = this.delta[j];
                covariance[i][j] = l * (covariance[i][j] + k * delta * deltaj) + k * other.getCovariance(i,j);
            }
        }
        
        // Support changes only after the loop, because k and l were derived from the old value.
        support = ts;
    }
    
    /**
     * Adds the mean's outer product to the triangle, which turns the covariance about the mean
     * into second moments about zero, then zeroes the mean so later updates measure deviations
     * from zero.
     */
    public final void accumulateOuterProducts(){
        for(int i=0;i<variableCount; i++) {
            covariance[i][i] = covariance[i][i] + mean[i] * mean[i];
            
            for(int j=0;j<i;j++) {
                covariance[i][j] = covariance[i][j] + mean[i] * mean[j];
            }
        }
        for(int i=0; i < variableCount; i++) {
            mean[i] = 0;
        }
    }
    
    public final void reset(){
        
        // delta is not cleared because every update writes each entry before reading it.
        double[] meanArr = this.mean;
        
        this.support = 0;

        for(int i=0;i<variableCount; i++){
            
            meanArr[i] = 0;
            double[] covData = this.covariance[i];
            for(int j=0; j <= i; j++){
                covData[j] = 0;
            }
        }
    }
    
    public final void addGaussian(double[] data, CLGaussian gaussian, int[] posArr, int index, double multiplier){
        if(multiplier==0.0){
            return;
        }

        // Computed before addSample changes support, so m equals the share k that addSample uses
        // for the same multiplier.
        double m = multiplier / (multiplier + support);

        addSample(data, multiplier);

        // When the Gaussian covers every variable, positions match one to one; otherwise posArr
        // maps each of its sorted continuous positions to a position here.
        int continuousCount = gaussian.getSortedContinuousHead().size();

        if(continuousCount==variableCount){
            for(int i=0; i<continuousCount; i++) {
                int jMax = i+1;
                for(int j=0; j<jMax; j++){
                    covariance[i][j] = covariance[i][j] + m * gaussian.getCovariance(index,i,j);
                }
            }
        }else{
            for(int i=0; i<gaussian.getSortedContinuousHead().size(); i++){
                // Column posArr[j] must not exceed row posArr[i] for j up to i, so posArr has to
                // be ascending to stay inside the triangle.
                int i2 = posArr[i];
                int jMax = i+1;
                for(int j=0; j<jMax; j++){
                    covariance[i2][posArr[j]] = covariance[i2][posArr[j]] + m * gaussian.getCovariance(index,i,j);
                }
            }            
        }
    }

    public final void addSample(double[] data,double multiplier) {

        if(data.length != variableCount){
            throw new IllegalArgumentException("Invalid array length");
        }

        if(Double.isNaN(multiplier)){
            throw new IllegalArgumentException("value cannot be NaN");
        }

        // Zero or negative weights change nothing; NaN was rejected above because it would pass
        // this test and turn every entry into NaN.
        if(multiplier<=0.0){
            return;
        }

        double newSupp = support + multiplier;

        // Example: support 2, mean 1, variance 0 plus sample 4 with weight 1 gives k 1/3, l 2/3,
        // delta 3, a mean of 2 and a variance of (2/3)*(0+1*3) = 2, which is the variance of {1,
        // 1, 4}.
        double k = multiplier / newSupp;
        double l = support / newSupp;

        for(int i=0;i<variableCount; i++){
            double delta = data[i] - mean[i];
            this.delta[i] = delta;
            mean[i] += k * delta;

            double scaledDelta = k * delta;

            covariance[i][i] = l * (covariance[i][i] + scaledDelta * delta);
           
            for(int j=0;j<i;j++){
                double deltaj = this.delta[j];
                covariance[i][j] = l * (covariance[i][j] + scaledDelta * deltaj);
            }
        }

        support = newSupp;
    }
    
    public final void writeXml(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement(XmlElements.GaussianStatistics);
        // The indices written here are positions in this object, and readXml maps them back
        // through a VariableMap.
        writer.writeAttribute(XmlAttributes.Support, XmlNumbers.formatDouble(support));
        
        writer.writeStartElement(XmlElements.Mean);

        for(int i=0; i<mean.length; i++){
            writer.writeStartElement(XmlElements.MeanValue);
            writer.writeAttribute(XmlAttributes.H, String.valueOf(i));
            writer.writeAttribute(XmlAttributes.Value, XmlNumbers.formatDouble(mean[i]));
            writer.writeEndElement();
        }

        writer.writeEndElement();

        writer.writeStartElement(XmlElements.Covariance);

        // Only the lower triangle is written, n(n+1)/2 entries, for example 6 for three variables.
        for(int i=0; i< variableCount; i++){
            for(int j=0; j<=i; j++) {
                writer.writeStartElement(XmlElements.CovarianceValue);
                
                writer.writeAttribute(XmlAttributes.H1, String.valueOf(i));
                writer.writeAttribute(XmlAttributes.H2, String.valueOf(j));
                writer.writeAttribute(XmlAttributes.Value, XmlNumbers.formatDouble(covariance[i][j]));
                
                writer.writeEndElement();
            }
        }

        writer.writeEndElement();

        writer.writeEndElement();
        
    }

    public final void readXml(VariableMap variableMap, XMLStreamReader reader) throws XMLStreamException{
        
        // Support is read from the current element, so the reader must be on the
        // GaussianStatistics start tag when this is called.
        support = XmlNumbers.parseDouble(reader.getAttributeValue("", XmlAttributes.Support));

        while(reader.hasNext()){
            int event = reader.next();
            switch(event) {
                case XMLStreamConstants.START_ELEMENT:
                    String localName = reader.getLocalName();
                    if(localName != null){
                        if (localName.equals(XmlElements.MeanValue)){

                            int h = XmlNumbers.parseInt(reader.getAttributeValue("", XmlAttributes.H));
                            double value = XmlNumbers.parseDouble(reader.getAttributeValue("", XmlAttributes.Value));

                            // Each stored index goes through the map, so the reader may order the
                            // variables differently from the writer.
                            int pos = variableMap.get(h);
                            
                            mean[pos] = value;
                        }else if (localName.equals(XmlElements.CovarianceValue)){
                            int h1 = XmlNumbers.parseInt(reader.getAttributeValue("", XmlAttributes.H1));
                            int h2 = XmlNumbers.parseInt(reader.getAttributeValue("", XmlAttributes.H2));
                            double value = XmlNumbers.parseDouble(reader.getAttributeValue("", XmlAttributes.Value));
                            int v1 = variableMap.get(h1);
                            int v2 = variableMap.get(h2);
                            // The larger mapped index becomes the row, because the map can reverse
                            // a stored pair and only the lower triangle exists.
                            if(v1>v2){
                                covariance[v1][v2] = value;
                            }else{
                                covariance[v2][v1] = value;
                            }
                        }
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    String local = reader.getLocalName();
                    if(local != null){
                        // Stops at the matching end tag, so the caller's next read continues after
                        // this block.
                        if (local.equals(XmlElements.GaussianStatistics)){
                            return;
                        }
                    }
                    break;
            }
        }

    
    }

    public GaussianSufficientStatistics(int variableCount) {
        this.variableCount = variableCount;
        mean = new double[variableCount];
        covariance = new double[variableCount][];
        
        delta = new double[variableCount];

        for(int i = 0; i< variableCount; i++){
            covariance[i] = new double[i +1]; // row i holds columns 0 to i
        }
    }

	@Override
	public final boolean hasSupport() {
		return support > 0 ? true:false;
	}

    @Override
    public final int getVariableCount() {
        return variableCount;
    }

    @Override
    public final double getLogSupport() {
        // Returns negative infinity while support is 0, for example just after construction or
        // reset.
        return Math.log(support);
    }

}
