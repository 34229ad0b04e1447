/*
 * Lists the destinations content can be shared to, each with an icon and a label. Each target's
 * known servers are kept in the default shared preferences as a string set. Reads rebuild Server
 * objects through Server.fromString. Every write goes through storeServers, which saves the set
 * and then emits the target on that constant's own change subject. observeAll merges those
 * subjects for SNAGIT, CAMTASIA and KNOWMIA so lists can refresh; EXTERNAL's subject is not
 * included.
 */
package com.evvalor.android.sharelib.chooser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.evvalor.android.loglib.Lg;
import com.evvalor.android.sharelib.R;
import com.evvalor.android.sharelib.share.Server;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public enum ShareTarget {
    SNAGIT(R.drawable.icon_snagit, R.string.snagit),
    CAMTASIA(R.drawable.icon_camtasia, R.string.camtasia),
    KNOWMIA(R.drawable.icon_knowmia, R.string.techsmith_knowmia),
    EXTERNAL(R.drawable.ic_more_horiz_black_48dp, R.string.more);

    @DrawableRes
    public final int drawableId;
    @StringRes
    public final int stringId;

    ShareTarget(final int drawableId, final int stringId) {
        this.drawableId = drawableId;
        this.stringId = stringId;
    }

    public String getDisplayName(final Context context) {
        return context.getString(this.stringId);
    }

    private static SharedPreferences getSharedPreferences(final Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    /**
     * The key looks like "com.evvalor.android.sharelib.chooser.ShareTarget.SNAGIT". Renaming the
     * enum or a constant orphans the servers already stored.
     */
    private String getKey() {
        return getDeclaringClass().getName() + "." + name();
    }

    public Set<Server> getServers(final Context c) {
        final SharedPreferences sp = getSharedPreferences(c);
        // A missing key yields an empty set, so a target with nothing stored returns no servers
        // rather than null.
        final Set<String> raw = sp.getStringSet(getKey(), Collections.<String>emptySet());
        // LinkedHashSet keeps the order in which the stored strings are read, and servers that are
        // equal under Server's equals collapse into one entry.
        final Set<Server> servers = new LinkedHashSet<>();
        for (final String serverStr : raw) {
            servers.add(Server.fromString(serverStr));
        }
        return servers;
    }

    public Server getDefaultServer(final Context c) {
        final Set<Server> servers = getServers(c);
        // The default is the first server in iteration order, or null when none are stored.
        return servers.size() > 0 ? servers.iterator().next() : null;
    }

    /**
     * There is one subject per constant; a PublishSubject delivers only changes made after a
     * subscriber joins.
     */
    private final PublishSubject<ShareTarget> mServerChanges
            = PublishSubject.create();

    @SuppressLint("CommitPrefEdits")
    private void storeServers(final Context c, final Set<Server> servers) {
        final Set<String> serverSet = new LinkedHashSet<>();
        for (final Server server : servers) {
            serverSet.add(server.toString());
        }
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new set, so subscribers notified by the onNext below can re-read it at once.
        getSharedPreferences(c).edit()
                .putStringSet(getKey(), serverSet)
                .apply();
        mServerChanges.onNext(this);
    }

    public void addServer(final Context c, final Server server) {
        Lg.x(this, "Adding Server: %s", server);
        final Set<Server> servers = getServers(c);
        // add returns false when an equal server is already present, and then nothing is written
        // or emitted.
        if (servers.add(server)) {
            storeServers(c, servers);
        }
        else {
            Lg.w(this, "Server already exists: %s", server);
        }
    }

    public void clearServers(final Context c) {
        Lg.w(this, "Removing All Stored Servers");
        // Stores an empty set rather than removing the key, and still emits a change.
        storeServers(c, Collections.<Server>emptySet());
    }

    public void removeServer(final Context c, final Server server) {
        Lg.x(this, "Removing Server: %s", server);
        final Set<Server> servers = getServers(c);
        if (servers.remove(server)) {
            storeServers(c, servers);
        }
        else {
            Lg.w(this, "Server not found: %s", server);
        }
    }

    public static Observable<ShareTarget> observeAll() {
        return Observable.merge(SNAGIT.mServerChanges,
                                CAMTASIA.mServerChanges,
                                KNOWMIA.mServerChanges);
    }
}
