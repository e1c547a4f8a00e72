/* Stand-in for the host web client's DCViewRetrieverAction: the desktop-central flavour of DMViewRetrieverAction,
 * which it follows unchanged here. */
package com.adventnet.client.components.table.web;

public class DCViewRetrieverAction extends DMViewRetrieverAction {
}
