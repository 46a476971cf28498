/*
 * Named constants for this package's custom permission strings, so Java code can refer to each
 * permission by name instead of writing the full string.
 */
package renvilio.bojue.porcdxbl;

@SuppressWarnings({"unused"})
public final class Manifest
{
    public static final class permission
    {
        public static final String	C2D_MESSAGE		= "renvilio.bojue.porcdxbl.permission.C2D_MESSAGE";

        public static final String	MESSAGE			= "renvilio.bojue.porcdxbl.push.permission.MESSAGE";

        public static final String	MIPUSH_RECEIVE	= "renvilio.bojue.porcdxbl.permission.MIPUSH_RECEIVE";

        public static final String	XGPUSH_RECEIVE	= "renvilio.bojue.porcdxbl.permission.XGPUSH_RECEIVE";
    }
}
