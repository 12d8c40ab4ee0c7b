/*
 * Callback interface; one method receives a finished list of RSS entries.
 */
package mech.mod.mcpe.interfaces;

import java.util.List;

import mech.mod.mcpe.models.rss.RSSEntry;

public interface IAsyncTask {
    void onLoadFinished(List<RSSEntry> entries);
    void onConnectionInternet();
}
