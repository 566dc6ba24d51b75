/*
 * Pairs a cached value with its product group for DBList lookups. Two pairs are equal only if both
 * their values and their groups are equal, so one category listed under two groups gives two
 * entries.
 */
package at.sms.android.apps.content.cache;

import at.sms.android.apps.content.data.ProductGroup;

@SuppressWarnings("rawtypes")
public class GroupValue<T> {
	
	private ProductGroup group;
	private T value;
	
	public GroupValue(ProductGroup group, T value) {
		this.group = group;
		this.value = value;
	}
	
	public ProductGroup getGroup() {
		return this.group;
	}
	
	public T getValue() {
		return this.value;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof GroupValue) {
			GroupValue gv = (GroupValue)o;
			
			return this.value.equals(gv.getValue())
					&& this.group.equals(gv.getGroup());
		}
		return false;
	}
}
