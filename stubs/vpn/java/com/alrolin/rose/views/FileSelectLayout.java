/* Stand-in for the OpenVPN engine's file field (not served by any registry); the app only names it. */
package com.alrolin.rose.views;

/**
 * Not a view at all, unlike the engine's file field, which extends LinearLayout.
 */
public class FileSelectLayout {
}
