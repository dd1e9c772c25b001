package com.selreto;

/**
 * Represents a single named user defined property as a name and a value.
 * 
 * @see CustomPropertyCollection
 */
public final class CustomProperty implements Cloneable{
	
	private String name;
	
	private String value;
	
	private String description;
	
	private CustomPropertyCollection parent;
	
    /**
     * Constructs a CustomProperty object.
     * @param name A non-null/empty name for this property.
     * @throws IllegalArgumentException if name is null or empty
     */
	public CustomProperty(String name) {
		this.initialize(name,null);
	}
	
    /**
     * Constructs a CustomProperty object.
     * @param name A non-null/empty name for this property.
     * @param value An optional value for this property.
     * @throws IllegalArgumentException if name is null or empty
     */
	public CustomProperty(String name, String value) {
		this.initialize(name, value);
	}
	
	private void initialize(String name, String value) {
		if (NetworkUtils.isNullOrEmpty(name)) throw new IllegalArgumentException("Name has not been specified");
		this.name = name;
		this.value = value;
	}
	
    /**
     * Returns a copy of this object that does not belong to any collection.
     * @return a copy of this object.
     */
	public final CustomProperty copy() {
		CustomProperty other;
		try {
			other = (CustomProperty)this.clone();
		}
		catch (java.lang.CloneNotSupportedException e) {
			throw new UnsupportedOperationException();
		}
		other.parent = null;
		return other;
	}
	
    /**
     * Returns this custom property's name.
     * @return this custom property's name.
     */
    public final String getName() {
        return this.name;
    }

    /**
     * Returns this custom property's value.
     * @return this custom property's value.
     */
    public final String getValue() {
        return this.value;
    }

    /**
     * Sets this custom property's value.
     * @param value the new value.
     */
    public final void setValue(String value) {
    	if (this.value == null) {
    		if (value == null) {
    			return;
    		}
    	}
    	else {
    		if (this.value.equals(value)) {
    			return;
    		}
    	}
    	this.value = value;
    }
    
    /**
     * Returns this custom property's optional description.
     * @return this custom property's optional description.
     */
    public final String getDescription() {
        return this.description;
    }
    
    /**
     * Sets this custom property's optional description.
     * @param value the new description.
     */
    public final void setDescription(String value) {
    	if (this.description == null) {
    		if (value == null) {
    			return;
    		}
    	}
        else if (this.description.equals(value)) {
        	return;
        }
    	this.description = value;
    }
    
    /**
     * Returns this custom property's parent collection.
     * @return this custom property's parent collection.
     */
    public final CustomPropertyCollection getParent() {
        return this.parent;
    }
    
    final void setParent(CustomPropertyCollection value) {
    	if (this.parent == null) {
    		if (value == null) {
    			return;
    		}
    	}
        else if (this.parent.equals(value)) {
        	return;
        }
    	this.parent = value;
    }

}
