package it.zalvora.pikablink.adapters.items;

// IMPLEMENTA SEMPLICEMENTE UN ITEM CHE CONTIENE UN CAMPO ID E NOME
public class CategoryItem extends PBSwitchItem
{
	private String categoryId;
	private String categoryName;
	
	public CategoryItem(String categoryId, String categoryName, boolean enabled) {
		this.categoryId = categoryId;
		this.categoryName = categoryName;
		setEnabled(enabled);
	}
	
	public String getCategoryName() {
		return categoryName;
	}

	public String getCategoryId() {
		return categoryId;
	}
	
	/**
	 * The list shows only the name; categoryId is kept apart from the displayed text as the
	 * identifier.
	 */
	@Override
	public String getText() {
		return getCategoryName();
	}

}
