/*
 * Keeps the database copy of authorized hosts in step with live host lists and derives each host's
 * status flags from them. Every lookup, delete and merge matches hosts with Host.equals.
 * getDBAuthHost loads the stored rows and feeds the delete and update helpers. The init and get
 * methods compare stored or authorized hosts against online and local-router lists, and set the
 * lineHost, localNetwork, loading and auth flags in place on the passed objects. getDefaultHost
 * then picks a request target from those flags, so they must be set before it is called.
 */
package com.evtatra.control.utils;

import com.lidroid.xutils.exception.DbException;
import com.evtatra.control.db.DBDao;
import com.evtatra.control.model.Host;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AuthUtil {
    /**
     * 获取db缓存授权主机
     * @return
     */
    public static List<Host> getDBAuthHost(){
        // Stays null if the query throws, so callers must handle null as well as an empty list.
        List<Host> mAuthHosts = null;
        try {
            mAuthHosts = DBDao.instance().getDBUtils().findAll(Host.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return mAuthHosts;
    }

    public static void deleteDBAuthHost(Host delHost){
        if(delHost != null) {
            try {
                List<Host> locAuthHosts = getDBAuthHost();
                if (locAuthHosts != null && locAuthHosts.size() > 0) {
                    for (Host host : locAuthHosts) {
                        // The loaded row, which carries its database id, is deleted rather than
                        // delHost itself; only the first equal row is removed.
                        if (host.equals(delHost)) {
                            DBDao.instance().getDBUtils().delete(host);
                            break;//删除成功后退出循环
                        }
                    }
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the element of locAuthHosts equal to host, or null when the list is null or has no
     * match; host must not be null because equals is called on it.
     */
    public static Host getLocAuthHost(List<Host> locAuthHosts, Host host) {
        if(locAuthHosts != null) {
            for (Host locAuthHost : locAuthHosts) {
                if (host.equals(locAuthHost)) {
                    return locAuthHost;
                }
            }
        }
        return null;
    }

    /**
     * 更新本地成功授权的主机，形如apply
     * @param apply
     */
    public static void updateDBAuthHost(Host apply){
        try {
            if(apply != null) {
                List<Host> locList = getDBAuthHost();
                // A null stored list inserts apply as a new row. Otherwise a matching row's id is
                // copied onto apply so saveOrUpdate overwrites that row; with no match, apply is
                // saved with whatever id it already has.
                if (locList != null) {
                    for (Host host : locList) {
                        if (apply.equals(host)) {
                            apply.setId(host.getId()); // 非常重要，设置dbid否则save会创建新的数据库纪录
                            break;
                        }
                    }
                    DBDao.instance().getDBUtils().saveOrUpdate(apply);
                } else {
                    DBDao.instance().getDBUtils().save(apply);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public static void initAuth_Network_Line_Host(List<Host> mDBHosts, List<Host> mRouterAuthHost, List<Host> mLocRouterHost) {
        //中间链路器的合法性
        if(mDBHosts != null) {
            // The online pass must run before the local pass, because a host found on the local
            // router is forced online. Example: a stored host missing from mRouterAuthHost first
            // gets lineHost false; if it appears in mLocRouterHost it then ends with lineHost true
            // and localNetwork true.
            if (mRouterAuthHost == null) {
                for (Host host : mDBHosts) {
                    host.setLineHost(false);
                }
            } else {
                for (Host host : mDBHosts) {
                    boolean flag = false;
                    for (Host authHost : mRouterAuthHost) {
                        if (host.equals(authHost)) {
                            // Copies the router entry's own online flag rather than setting true,
                            // so a listed host can still end up offline.
                            flag = authHost.isLineHost();
                            break;
                        }
                    }
                    host.setLineHost(flag);
                }
            }
            //本地局域网合法性
            if (mLocRouterHost == null) {
                for (Host host : mDBHosts) {
                    host.setLocalNetwork(false);
                }
            } else {
                for (Host host : mDBHosts) {
                    boolean flag = false;
                    for (Host locHost : mLocRouterHost) {
                        if (host.equals(locHost)) {
                            flag = true;
                            host.setLineHost(true);
                            break;
                        }
                    }
                    host.setLocalNetwork(flag);
                }
            }
        }
    }

    /**
     * ap在线状态：
     *  authHost是否是本地局域网
     * @param authHost
     * @param mLocRouterHost
     */
    public static void initAuthLocNetworkHost(Host authHost, List<Host> mLocRouterHost) {
        // A null authHost is ignored; a null router list only clears localNetwork and leaves
        // lineHost as it was.
        if(authHost != null) {
            if (mLocRouterHost != null) {
                boolean flag = false;
                for (Host host : mLocRouterHost) {
                    if (authHost.equals(host)) {
                        flag = true;
                        authHost.setLineHost(true);
                        break;
                    }
                }
                authHost.setLocalNetwork(flag);
            } else {
                authHost.setLocalNetwork(false);
            }
        }
    }

    public static void initAuthLoadingHost(List<Host> authHostList){
        if(authHostList != null) {
            for (Host host : authHostList) {
                host.setLoading(true);
            }
        }
    }

    /**
     * 设置所有本地授权hosts为正常随状态
     * @param authHostList
     */
    public static void initAuthLoadedHost(List<Host> authHostList){
        if(authHostList != null) {
            for (Host host : authHostList) {
                host.setLoading(false);
            }
        }
    }

    /**
     * 初始化认证纪录的主机加载状态，与mAuthHost中匹配的主机设为false
     * @param mDBHosts
     * @param mAuthHost
     */
    public static void initAuthLoadedHost(List<Host> mDBHosts, List<Host> mAuthHost) {
        if(mDBHosts != null && mAuthHost != null) {
            for (Host host : mDBHosts) {
                // Starting from the current flag means unmatched hosts keep their loading state;
                // only hosts found in mAuthHost are cleared.
                boolean flag = host.isLoading();
                for (Host apHost : mAuthHost) {
                    if (host.equals(apHost)) {
                        flag = false;
                    }
                }
                host.setLoading(flag);
            }
        }
    }

    /**
     * 为了给本地存储纪录加上连接状态
     * 主机是否下线
     * @param host
     * @return
     */
    public static boolean isOfflineHost(Host host, List<Host> mLineHosts) {
        // Offline is the default: a null list or no equal entry both give true, and only a match
        // returns false.
        if(mLineHosts != null){
            for(Host lineHost: mLineHosts){
                if(lineHost.equals(host)){
                    return false;
                }
            }
        }else{
            return true;
        }
        return true;
    }
    /**
     * 获取在线的hosts
     * @param mAPAuth
     * @param mLineHosts
     * @return
     */
    public static List<Host> getLineAuthHost(List<Host> mAPAuth, List<Host> mLineHosts) {
        // Returns null when either list is null. Every authorized host gets lineHost set, and
        // matched ones copy localNetwork from the online entry; the result holds these same
        // objects.
        List<Host> lineHosts = null;
        if(mAPAuth != null && mLineHosts != null){
            lineHosts = new ArrayList<>();
            for(Host apHost: mAPAuth){
                boolean isLoc = false;
                for(Host lineHost: mLineHosts){
                    if(lineHost.equals(apHost)){
                        isLoc = true;
                        apHost.setLocalNetwork(lineHost.isLocalNetwork());//从在线设备获取局域网限制
                        break;
                    }
                }
                apHost.setLineHost(isLoc);
                if(isLoc){
                    lineHosts.add(apHost);
                }
            }
        }
        return lineHosts;
    }

    /**
     * 获取不在线的hosts
     * @param mAPAuth
     * @param mLineHosts
     * @return
     */
    public static List<Host> getUnLineAuthHost(List<Host> mAPAuth, List<Host> mLineHosts) {
        // 无在线列表时原样返回mAPAuth
        List<Host> unLineHosts = mAPAuth;
        // Flags change on every authorized host, including those not returned. Example: mAPAuth
        // {A, B} with mLineHosts {B} gives A lineHost false and returns [A], while B gets lineHost
        // true and is left out.
        if(mAPAuth != null && mLineHosts != null){
            unLineHosts = new ArrayList<>();
            for(Host apHost: mAPAuth){
                boolean isLine = false;
                for(Host lineHost: mLineHosts){
                    if(lineHost.equals(apHost)){
                        isLine = true;
                        apHost.setLocalNetwork(lineHost.isLocalNetwork());//从在线设备获取局域网限制
                        break;
                    }
                }
                apHost.setLineHost(isLine);
                if(!isLine){
                    unLineHosts.add(apHost);
                }
            }
        }
        return unLineHosts;
    }

    /**
     * 获取在本地局域网内的未授权主机
     * @param mAPAuth
     * @param mLocRouterHost
     * @return
     */
    public static List<Host> getLocUnauthHost(List<Host> mAPAuth, List<Host> mLocRouterHost) {
        // 无授权列表时原样返回mLocRouterHost
        List<Host> hosts = mAPAuth != null ? null : mLocRouterHost;
        // When both lists exist, each router host gets its auth flag set and only unauthorized
        // ones are returned; when only mLocRouterHost is null the result is null.
        if(mAPAuth != null && mLocRouterHost != null){
            hosts = new ArrayList<>();
            for(Host host: mLocRouterHost){
                boolean isAuth = false;
                for(Host authHost: mAPAuth){
                    if(authHost.equals(host)){
                        isAuth = true;
                        break;
                    }
                }
                host.setAuth(isAuth);
                if(!isAuth){
                    hosts.add(host);
                }
            }
        }
        return hosts;
    }

    //获取当前可用的（授权，在本地局域网内，在线）一个链路地址作为请求地址
    public static Host getDefaultHost(List<Host> authList){
        // Local-network hosts win over merely online ones. Example: [A authorized and online, B
        // authorized and local] returns B from the first pass; without B, the second pass returns
        // A. Returns null if nothing qualifies.
        if(!StrUtil.isEmpty(authList)){
            for(Host host: authList){
                if(host.isAuth() && host.isLocalNetwork()){
                    return host;
                }
            }
            for(Host host: authList){
                if(host.isAuth() && host.isLineHost()){
                    return host;
                }
            }
        }
        return null;
    }
}
