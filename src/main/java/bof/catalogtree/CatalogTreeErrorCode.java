package bof.catalogtree;

import bof.util.MessageHelper;

public enum CatalogTreeErrorCode
{
	/**
	 * Resource cannot be removed at the time when rules is running
	 */
    CATALOG_CANNOT_DELETE_WHEN_AUDITING,

    /** 
     * 当执行数据采集作业时，如果发现连接数据集时所使用数据档案不存在，则终止作业。
     */
    CATALOG_DATASOURCE_NOT_EXIST,

    /**
     * Create folder with a duplicated alias name.
     */
    CATALOG_DUPLICATE_FOLDER,

    /**
     * Create folder with a duplicated alias name and no permission to continue to create.
     */
    CATALOG_DUPLICATE_FOLDER_NO_PERMISSION,

	/**
	 * Catalog element not found.
	 */
	CATALOG_ELEMENT_NOT_FOUND,

	/**
	 * Move an catalog element into it's sub catalog element.
	 */
	CATALOG_MOVE_ELEMENT_TO_CHILD,

	/**
	 * 勾选的资源中类型和用来创建指标拓扑的类型不一致
	 */
	CATALOG_MOVE_ELEMENT_TYPE_ERROR,

    /**
     * 当执行数据采集作业时，如果发现执行环节绑定的存储过程是空，则终止作业
     */
    CATALOG_PROC_NOT_EXIST,

	/**
	 * Invalid search name. Search name cannot be blank string.
	 */
	CATALOG_SEARCH_NAME_EMPTY,
    
    /**
     * The user,role or group is deleted,but will still be saved in catalog tree table.
     * <p>Refer to {@link DeletedGroup},{@link DeletedUser},{@link DeletedRole}</p>
     */
    CATALOG_SECURITY_GROUP_DELETED,
    /**
     * Both of these, like the constant above, cover a deleted assignee that is still stored in
     * catalog tree records.
     */
    CATALOG_SECURITY_ROLE_DELETED,
    CATALOG_SECURITY_USER_DELETED,

    /**
     * no permission to do something.
     */
    NO_PERMISSION,

    /**
     * Authorization initialization failed.
     */
    AUTH_INIT_FAIL,
    ;

	private static final MessageHelper helper = MessageHelper.getInstance(CatalogTreeErrorCode.class);

	/**
	 * The message is looked up by constant name, so renaming a constant also changes which message
	 * it shows.
	 */
	public String toString()
	{
		return helper.getMessage(name());
	}
    
}
