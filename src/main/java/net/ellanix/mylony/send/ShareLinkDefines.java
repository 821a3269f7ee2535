/*
 * The value that ShareLink.ParseMessage compares with the JSON "key" field.
 */
package net.ellanix.mylony.send;

public class ShareLinkDefines {
    public static final String KEY_RESET_SHARE_LINK = "ResetShareLink";
}
