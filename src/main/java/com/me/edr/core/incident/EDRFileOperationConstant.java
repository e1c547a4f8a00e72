/*
 * Translates numeric file-operation codes into localized display text. Each code from 0 to 36 has
 * a Long constant paired with an i18n message key. A static map, built when the class initializes,
 * links each code to its key. getFileOperation looks the code up there and asks I18N for the
 * message. Adding an operation means adding both constants and a map entry, or the lookup will
 * miss it.
 */
package com.me.edr.core.incident;

import com.adventnet.i18n.I18N;

import java.util.HashMap;

public class EDRFileOperationConstant {

	/**
	 * Codes run consecutively from 0 to 36 with no gaps. Each is a boxed Long because the lookup
	 * map is keyed by Long and getFileOperation takes a Long.
	 */
	public static final Long DIRECTORY_TRAVERSAL = 0L;
    /**
     * Each _KEY string is a resource-bundle key, not display text. The shown text comes from I18N
     * at lookup time, so renaming a key here needs a matching bundle entry.
     */
    public static final String DIRECTORY_TRAVERSAL_KEY = "edr.fileevent.operation.directory_traversal";
    public static final Long OPEN = 1L;
    public static final String OPEN_KEY = "edr.fileevent.operation.open";
    public static final Long CREATE = 2L;
    public static final String CREATE_KEY = "edr.fileevent.operation.create";
    public static final Long WRITE = 3L;
    public static final String WRITE_KEY = "edr.fileevent.operation.write";
    /**
     * POST_ variants mirror the operation codes but take their own numbers, from 22 upward, apart
     * from POST_WRITE at 4.
     */
    public static final Long POST_WRITE = 4L;
    public static final String POST_WRITE_KEY = "edr.fileevent.operation.post_write";
    public static final Long CLEANUP = 5L;
    public static final String CLEANUP_KEY = "edr.fileevent.operation.cleanup";
    public static final Long CLOSE = 6L;
    public static final String CLOSE_KEY = "edr.fileevent.operation.close";
    public static final Long DEVICE_CONTROL = 7L;
    public static final String DEVICE_CONTROL_KEY = "edr.fileevent.operation.device_control";
    public static final Long FILE_SYSTEM_CONTROL = 8L;
    public static final String FILE_SYSTEM_CONTROL_KEY = "edr.fileevent.operation.file_system_control";
    public static final Long FLUSH_BUFFERS = 9L;
    public static final String FLUSH_BUFFERS_KEY = "edr.fileevent.operation.flush_buffers";
    public static final Long INTERNAL_DEVICE_CONTROL = 10L;
    public static final String INTERNAL_DEVICE_CONTROL_KEY = "edr.fileevent.operation.internal_device_control";
    public static final Long PNP = 11L;
    public static final String PNP_KEY = "edr.fileevent.operation.pnp";
    public static final Long POWER = 12L;
    public static final String POWER_KEY = "edr.fileevent.operation.power";
    public static final Long QUERY_INFORMATION = 13L;
    public static final String QUERY_INFORMATION_KEY = "edr.fileevent.operation.query_information";
    public static final Long READ = 14L;
    public static final String READ_KEY = "edr.fileevent.operation.read";
    public static final Long SET_INFORMATION = 15L;
    public static final String SET_INFORMATION_KEY = "edr.fileevent.operation.set_information";
    public static final Long SHUTDOWN = 16L;
    public static final String SHUTDOWN_KEY = "edr.fileevent.operation.shutdown";
    public static final Long DIRECTORY_CONTROL = 17L;
    public static final String DIRECTORY_CONTROL_KEY = "edr.fileevent.operation.directory_control";
    public static final Long SYSTEM_CONTROL = 18L;
    public static final String SYSTEM_CONTROL_KEY = "edr.fileevent.operation.system_control";
    public static final Long DELETE_ON_CLOSE = 19L;
    public static final String DELETE_ON_CLOSE_KEY = "edr.fileevent.operation.delete_on_close";
    public static final Long RENAME = 20L;
    public static final String RENAME_KEY = "edr.fileevent.operation.rename";
    public static final Long DIRECTORY_CREATE = 21L;
    public static final String DIRECTORY_CREATE_KEY = "edr.fileevent.operation.directory_create";
    public static final Long POST_CLEANUP = 22L;
    public static final String POST_CLEANUP_KEY = "edr.fileevent.operation.post_cleanup";
    public static final Long POST_CLOSE = 23L;
    public static final String POST_CLOSE_KEY = "edr.fileevent.operation.post_close";
    public static final Long POST_DEVICE_CONTROL = 24L;
    public static final String POST_DEVICE_CONTROL_KEY = "edr.fileevent.operation.post_device_control";
    public static final Long POST_FILE_SYSTEM_CONTROL = 25L;
    public static final String POST_FILE_SYSTEM_CONTROL_KEY = "edr.fileevent.operation.post_file_system_control";
    public static final Long POST_FLUSH_BUFFERS = 26L;
    public static final String POST_FLUSH_BUFFERS_KEY = "edr.fileevent.operation.post_flush_buffers";
    public static final Long POST_INTERNAL_DEVICE_CONTROL = 27L;
    public static final String POST_INTERNAL_DEVICE_CONTROL_KEY = "edr.fileevent.operation.internal_device_control";
    public static final Long POST_PNP = 28L;
    public static final String POST_PNP_KEY = "edr.fileevent.operation.post_pnp";
    public static final Long POST_QUERY_INFORMATION = 29L;
    public static final String POST_QUERY_INFORMATION_KEY = "edr.fileevent.operation.post_query_information";
    public static final Long POST_READ = 30L;
    public static final String POST_READ_KEY = "edr.fileevent.operation.post_read";
    public static final Long POST_RENAME = 31L;
    public static final String POST_RENAME_KEY = "edr.fileevent.operation.post_rename";
    public static final Long POST_SET_INFORMATION = 32L;
    public static final String POST_SET_INFORMATION_KEY = "edr.fileevent.operation.post_set_information";
    public static final Long POST_DIRECTORY_CONTROL = 33L;
    public static final String POST_DIRECTORY_CONTROL_KEY = "edr.fileevent.operation.post_directory_control";
    public static final Long POST_SHUTDOWN = 34L;
    public static final String POST_SHUTDOWN_KEY = "edr.fileevent.operation.post_shutdown";
    /**
     * VOLUME_OPEN and CREATEFILEMAP end the range at 35 and 36; a new code would take 37 and need
     * its own map entry.
     */
    public static final Long VOLUME_OPEN = 35L;
    public static final String VOLUME_OPEN_KEY = "edr.fileevent.operation.volume_open";
    /**
     * The constant name has no separators while its key uses create_file_map, so a search by name
     * and a search by key need different spellings.
     */
    public static final Long CREATEFILEMAP = 36L;
    public static final String CREATEFILEMAP_KEY = "edr.fileevent.operation.create_file_map";

    
    /**
     * Built with double-brace initialization, which creates an anonymous HashMap subclass and runs
     * the put calls in its instance initializer when the class loads. The map is private and only
     * written here, so its contents are fixed once the class is initialized.
     */
    private static final HashMap<Long, String> FILEOPERATIONMAPPING = new HashMap<Long, String>() {{
        // Insertion order does not matter for a HashMap, but each code must appear once, since a
        // second put with the same code would overwrite the first.
        this.put(DIRECTORY_TRAVERSAL, DIRECTORY_TRAVERSAL_KEY);
        this.put(OPEN, OPEN_KEY);
        this.put(CREATE, CREATE_KEY);
        this.put(WRITE, WRITE_KEY);
        this.put(POST_WRITE, POST_WRITE_KEY);
        this.put(CLEANUP, CLEANUP_KEY);
        this.put(CLOSE, CLOSE_KEY);
        this.put(DEVICE_CONTROL, DEVICE_CONTROL_KEY);
        this.put(FILE_SYSTEM_CONTROL, FILE_SYSTEM_CONTROL_KEY);
        this.put(FLUSH_BUFFERS, FLUSH_BUFFERS_KEY);
        this.put(INTERNAL_DEVICE_CONTROL, INTERNAL_DEVICE_CONTROL_KEY);
        this.put(PNP, PNP_KEY);
        this.put(POWER, POWER_KEY);
        this.put(QUERY_INFORMATION, QUERY_INFORMATION_KEY);
        this.put(READ, READ_KEY);
        this.put(SET_INFORMATION, SET_INFORMATION_KEY);
        this.put(SHUTDOWN, SHUTDOWN_KEY);
        this.put(DIRECTORY_CONTROL, DIRECTORY_CONTROL_KEY);
        this.put(SYSTEM_CONTROL, SYSTEM_CONTROL_KEY);
        this.put(DELETE_ON_CLOSE, DELETE_ON_CLOSE_KEY);
        this.put(RENAME, RENAME_KEY);
        this.put(DIRECTORY_CREATE, DIRECTORY_CREATE_KEY);
        this.put(POST_CLEANUP, POST_CLEANUP_KEY);
        this.put(POST_CLOSE, POST_CLOSE_KEY);
        this.put(POST_DEVICE_CONTROL, POST_DEVICE_CONTROL_KEY);
        this.put(POST_FILE_SYSTEM_CONTROL, POST_FILE_SYSTEM_CONTROL_KEY);
        this.put(POST_FLUSH_BUFFERS, POST_FLUSH_BUFFERS_KEY);
        this.put(POST_INTERNAL_DEVICE_CONTROL, INTERNAL_DEVICE_CONTROL_KEY);
        this.put(POST_PNP, POST_PNP_KEY);
        this.put(POST_QUERY_INFORMATION, POST_QUERY_INFORMATION_KEY);
        this.put(POST_READ, POST_READ_KEY);
        this.put(POST_RENAME, POST_RENAME_KEY);
        this.put(POST_SET_INFORMATION, POST_SET_INFORMATION_KEY);
        this.put(POST_DIRECTORY_CONTROL, POST_DIRECTORY_CONTROL_KEY);
        this.put(POST_SHUTDOWN, POST_SHUTDOWN_KEY);
        this.put(VOLUME_OPEN, VOLUME_OPEN_KEY);
        this.put(CREATEFILEMAP, CREATEFILEMAP_KEY);
    }};

    /**
     * HashMap lookup uses Long.equals, so any Long with the same value matches. For example,
     * getFileOperation(14L) finds edr.fileevent.operation.read and returns I18N's text for it. A
     * null argument or a code outside 0 to 36 yields a null key, which is passed to I18N.getMsg
     * unchanged.
     */
    public static String getFileOperation(Long fileOperation) {
        // The empty Object array supplies no placeholder values to the message.
        return I18N.getMsg(FILEOPERATIONMAPPING.get(fileOperation), new Object[0]);
    }
    
}
