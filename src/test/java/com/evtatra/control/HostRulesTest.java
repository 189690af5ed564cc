/*
 * Robolectric tests of the rules the PC lists rest on: AuthUtil merges saved hosts with cloud and
 * LAN lists, splits LAN hosts into saved and unsaved, picks a default, and ParseUtil turns LAN,
 * sync and register replies into hosts or a phone. host builds Host values with a name of "pc"
 * plus the id, and flags encodes a list as one string, so each whole list, flags included, is
 * compared in a single assertion. The StandIns rule is in force for each test, and
 * theSyncReplyGivesThePcsNamedFromTheSavedOnes saves a host through AuthUtil before parsing.
 */
package com.evtatra.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.Host;
import com.evtatra.control.model.Phone;
import com.evtatra.control.utils.AuthUtil;
import com.evtatra.control.utils.ParseUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the PC lists rest on: AuthUtil's grouping and saving of hosts, ParseUtil's host replies. */
@RunWith(RobolectricTestRunner.class)
public class HostRulesTest {
    @Rule
    public StandIns standIns = new StandIns();

    private static Host host(int id, boolean auth, boolean line, boolean local) {
        Host host = new Host();
        host.setHostId(id);
        host.setName("pc" + id);
        host.setAuth(auth);
        host.setLineHost(line);
        host.setLocalNetwork(local);
        return host;
    }

    /** Per host "id:" and its auth, line and local flags (upper case when set), e.g. "1:AlN", then its name unless "pc"+id. */
    private static String flags(List<Host> hosts) {
        // Null maps to null so that assertNull and assertEquals work on the same helper.
        if (hosts == null) return null;
        StringBuilder s = new StringBuilder();
        for (Host h : hosts) {
            // E.g. host 1 authorised, online and not local, named "pc1", gives "1:ALn"; a name
            // other than "pc" plus the id is appended, as in "52:aLN书房".
            s.append(h.getHostId()).append(':').append(h.isAuth() ? 'A' : 'a').append(h.isLineHost() ? 'L' : 'l')
                    .append(h.isLocalNetwork() ? 'N' : 'n').append(h.getName().startsWith("pc") ? "" : h.getName()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void savedHostsTakeOnlineStateFromTheCloudAndTheLan() {
        List<Host> saved = Arrays.asList(host(1, true, false, true), host(2, true, true, true), host(3, true, false, false));
        // Line comes from the matching host's line flag in either list; a LAN match also sets
        // local. Host 1 is online in the cloud, host 2 is not, host 3 is found on the LAN; auth
        // stays as saved.
        AuthUtil.initAuth_Network_Line_Host(saved,
                Arrays.asList(host(1, true, true, false), host(2, true, false, false)), Arrays.asList(host(3, false, true, true)));
        assertEquals("1:ALn 2:Aln 3:ALN", flags(saved));
        // With both lists null every saved host goes offline and non-local.
        AuthUtil.initAuth_Network_Line_Host(saved, null, null);
        assertEquals("1:Aln 2:Aln 3:Aln", flags(saved));
    }

    @Test
    public void lanHostsNotSavedAreTheUnauthorisedGroup() {
        List<Host> lan = Arrays.asList(host(1, false, true, true), host(4, true, true, true));
        // Host 4 is not saved, so it is returned with auth cleared, although it came in
        // authorised.
        assertEquals("4:aLN", flags(AuthUtil.getLocUnauthHost(Arrays.asList(host(1, true, false, false)), lan)));
        // The call also changes the LAN list itself: host 1, which is saved, is marked authorised.
        assertEquals("1:ALN 4:aLN", flags(lan));
        // With nothing saved, the LAN list itself is returned; with no LAN list, null.
        assertSame(lan, AuthUtil.getLocUnauthHost(null, lan));
        assertNull(AuthUtil.getLocUnauthHost(new ArrayList<Host>(), null));
    }

    @Test
    public void theDefaultPcIsALanOneElseAnOnlineOneAndTheCurrentIsFoundById() {
        Host online = host(1, true, true, false), lan = host(2, true, true, true);
        // An authorised online LAN host wins over an online-only one; the unauthorised LAN host 3
        // is never chosen.
        assertSame(lan, AuthUtil.getDefaultHost(Arrays.asList(online, lan, host(3, false, true, true))));
        assertSame(online, AuthUtil.getDefaultHost(Arrays.asList(host(4, true, false, false), online)));
        // Neither an unauthorised LAN host nor an authorised offline one qualifies, so the result
        // is null.
        assertNull(AuthUtil.getDefaultHost(Arrays.asList(host(5, false, true, true), host(6, true, false, false))));
        assertNull(AuthUtil.getDefaultHost(null));
        // Matched by id only: the probe's flags differ from the listed host's but the listed host
        // is returned.
        assertSame(lan, AuthUtil.getLocAuthHost(Arrays.asList(online, lan), host(2, false, false, false)));
        assertNull(AuthUtil.getLocAuthHost(Arrays.asList(online, lan), host(9, true, true, true)));
    }


    @Test
    public void theLanReplyGivesOneUnauthorisedLanPcOrNone() {
        // PCID and PCName give one unauthorised host that is online and on the LAN.
        assertEquals("52:aLN书房", flags(ParseUtil.parseToLocHosts("{\"result\":{\"PCID\":52,\"PCName\":\"书房\"}}")));
        assertTrue(ParseUtil.parseToLocHosts("{\"result\":{\"PCName\":\"书房\"}}").isEmpty());
        // A reply without PCID, or one that is not JSON, gives an empty list, not null.
        assertTrue(ParseUtil.parseToLocHosts("No_Permission").isEmpty());
    }

    @Test
    public void theSyncReplyGivesTheControlledPcsNamedFromTheSavedOnes() {
        // Saves host 1 as "pc1", so the sync reply can take its name; unsaved host 3 becomes 未知电脑.
        AuthUtil.updateDBAuthHost(host(1, true, false, false));
        String sync = "{\"code\":1000,\"next_get_time\":%d,\"controls\":[{\"control_type\":2,\"control_id\":1,\"falg\":true},"
                + "{\"control_type\":1,\"control_id\":2,\"falg\":true},{\"control_type\":2,\"control_id\":3,\"falg\":false}]}";
        // Only control_type 2 entries are kept; "falg" sets the line flag, and next_get_time is
        // stored as the poll interval in ms, e.g. 7 gives 7000.
        assertEquals("1:ALn 3:Aln未知电脑", flags(ParseUtil.parseToAuthHosts(String.format(sync, 7))));
        assertEquals(7000, AppConfig.instance().getPollTimeInterval());
        // The line parse keeps only entries with "falg" true, and also updates the interval, here
        // 5 gives 5000.
        assertEquals("1:ALn", flags(ParseUtil.parseToLineHosts(String.format(sync, 5))));
        assertEquals(5000, AppConfig.instance().getPollTimeInterval());
        // A code other than 1000, an empty controls array, a missing code and a non-JSON body all
        // give null.
        assertNull(ParseUtil.parseToAuthHosts(String.format(sync, 1).replace("1000", "1005")));
        String empty = "{\"code\":1000,\"next_get_time\":1,\"controls\":[]}";
        assertNull(ParseUtil.parseToAuthHosts(empty));
        assertNull(ParseUtil.parseToLineHosts(empty));
        assertNull(ParseUtil.parseToLineHosts(empty.replace("\"code\":1000,", "")));
        assertNull(ParseUtil.parseToAuthHosts("<html>"));
    }

    @Test
    public void theRegisterReplyGivesThePhoneOnlyForCode1000() {
        Phone phone = ParseUtil.parseToPhone("{\"code\":1000,\"uid\":10001}");
        // Code 1000 gives a phone with uid as its id and the device model as its name; any other
        // code or an empty body gives null.
        assertEquals(10001, phone.getPhoneId());
        assertEquals(Build.MODEL, phone.getName());
        assertNull(ParseUtil.parseToPhone("{\"code\":1002,\"uid\":10001}"));
        assertNull(ParseUtil.parseToPhone(""));
    }
}
