package com.selreto;

/** An expression that defines the values of a node distribution.
 */
public final class TableExpression implements DistributionExpression, Cloneable {
    
    /** Create a new TableExpression instance.
     * @param text The expression text.
	 * @param returnType The expected return type.
	 * @param normalization The table normalization to perform.
     */
	public TableExpression(String text, ExpressionReturnType returnType, TableExpressionNormalization normalization) {
		setText(text);
		setReturnType(returnType);
		setNormalization(normalization);
	}

    /** Create a new TableExpression instance.
     * @param text The expression text.
	 * @param returnType The expected return type.
     */
	public TableExpression(String text, ExpressionReturnType returnType) {
		this(text, returnType, TableExpressionNormalization.NONE);
	}

    /** Create a new TableExpression instance.
     * @param text The expression text.
     */
	public TableExpression(String text) {
		this(text, ExpressionReturnType.DOUBLE, TableExpressionNormalization.NONE);
	}

    @Override
    public Expression copy() {
        TableExpression instance;
        try {
            instance = (TableExpression) clone();
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException();
        }
        instance.owner = null;
        return instance;
    }
        
	private void checkNotAssigned() {
		if (owner != null) {
			throw new IllegalStateException("Expression is read-only when assigned to a node.");
		}
	}

	private String text;

	@Override
	public String getText() {
		return this.text;
	}

	@Override
	public void setText(String value) {
		checkNotAssigned();
		this.text = value;
	}

	private TableExpressionNormalization normalization = TableExpressionNormalization.NONE;

	/** The type of normalization that should be applied to the table returned by the expression, see {@link TableExpressionNormalization} for more information. 
	 * @return The normalization.
	 */
	public TableExpressionNormalization getNormalization() {
		return normalization;
	}

	/** The type of normalization that should be applied to the table returned by the expression, see {@link TableExpressionNormalization} for more information.
	 * @param value The normalization.
	 */
	public void setNormalization(TableExpressionNormalization value) {
		checkNotAssigned();
		normalization = value;
	}
    
	private Node owner;

	@Override
	public Node getOwner() {
		return this.owner;
	}

	final void setOwner(Node value) {
		this.owner = value;
	}

	private ExpressionReturnType returnType;

	@Override
	public ExpressionReturnType getReturnType() {
		return returnType;
	}

	public void setReturnType(ExpressionReturnType value) {
		checkNotAssigned();
		if (value != ExpressionReturnType.DOUBLE) {
			throw new IllegalArgumentException(new StringBuilder().append("Return type [").append(value).append("] not supported for table expressions.").toString());
		}
		this.returnType = value;
	}
}
