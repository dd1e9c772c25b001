package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a collection of CustomProperty objects.
 * 
 * @see CustomProperty
 */
public final class CustomPropertyCollection extends AbstractList<CustomProperty> {
    
	private NamedRegistry<CustomProperty> nameIndex = new NamedRegistry<CustomProperty>();
	
	private List<CustomProperty> items = new ArrayList<CustomProperty>();
	
	private Object owner;
	
    /**
     * Creates a new CustomPropertyCollection object.
     * @param owner is the object that owns this collection.
     * @exception NullPointerException if owner is null.
     */
	CustomPropertyCollection(Object owner)
	{
		if (owner==null) throw new NullPointerException();
		this.owner = owner;
	}
	
    /**
     * Returns the object that owns this collection.
     * @return the object that owns this collection.
     */
	public final Object getOwner() {
		return this.owner;
	}
	
    /**
     * Returns the property with the given name if that name is present; otherwise returns null.
     * @param name the name of the property to search for.
     * @return the property with the given name if that name is present; otherwise returns null.
     */
    public final CustomProperty get(String name)
    {
        return this.nameIndex.get(name);
    }
    
    @Override
    public final void clear() {
    	for (CustomProperty property : this) {
    		property.setParent(null);
    	}
		this.nameIndex.clear();
		this.items.clear();
    }

	@Override
	public final CustomProperty remove(int index) {
		CustomProperty property = this.items.get(index);
		this.nameIndex.remove(property.getName());
		property.setParent(null);
		this.items.remove(index);
		return property;
	}
	
	@Override
	public final void add(int index, CustomProperty item)
	{
		if (item.getParent() != null)
		{
			throw new IllegalStateException("Item already a member of another collection");
		}

		this.nameIndex.checkNameAvailable(item.getName(), false);

		this.nameIndex.add(item.getName(), item, false);

		item.setParent(this);

		this.items.add(index, item);
	}
	
	@Override
	public final CustomProperty set(int index, CustomProperty property) {
		if (property.getParent() != null) {
			throw new IllegalStateException("Item already a member of another collection");
		}
		
		CustomProperty removed = this.items.get(index);
		
		if (removed.getName() == null ? property.getName() != null : !removed.getName().equals(property.getName())) {
			this.nameIndex.checkNameAvailable(property.getName(), false);
		}

		removed.setParent(null);
		this.nameIndex.remove(removed.getName());
		property.setParent(this);
		this.nameIndex.add(property.getName(), property, false);
		this.items.set(index, property);
		return removed;
	}
	
	@Override
	public final CustomProperty get(int index) {
		return this.items.get(index);
	}
	
	@Override
	public final int size() {
		return this.items.size();
	}

}
