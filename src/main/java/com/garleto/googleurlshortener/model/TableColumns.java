/*
 * Column names shared by the urls, analytics and clicks tables, on top of the _id column inherited
 * from BaseColumns.
 */
package com.garleto.googleurlshortener.model;

import android.provider.BaseColumns;

public interface TableColumns extends BaseColumns {

    String _USER_ID = "_user_id";

    String _STATE = "_state";

    String _LAST_UPDATE = "_last_update";

    String SHORT_URL = "short_url";
    String TIME_FRAME = "timeframe";

}
