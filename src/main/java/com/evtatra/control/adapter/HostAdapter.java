/*
 * Backs a swipeable host list whose items are plain strings, shown as section titles, or Host
 * objects, shown as authorized or unauthorized rows. getItemViewType picks the layout from the
 * item's class and auth flag, generateView inflates it and binds a ViewHolder, and fillValues
 * fills it for a position. Each row's swipe menu opens one of two bottom dialogs built once in the
 * constructor and shared by all rows; the row hands its Host and SwipeLayout to the dialog's
 * holder before showing it. Confirming a rename or delete updates the list, the local database
 * and, for deletes, the server.
 */
package com.evtatra.control.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.evtatra.control.R;
import com.evtatra.control.common.ControlApp;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.Host;
import com.evtatra.control.ui.SSwitchActivity;
import com.evtatra.control.ui.WHomeActivity;
import com.evtatra.control.utils.AuthUtil;
import com.evtatra.control.utils.CmdUtil;
import com.evtatra.control.utils.NetworkUtil;
import com.evtatra.control.utils.ResUtil;
import com.evtatra.control.utils.StrUtil;
import com.evtatra.control.utils.UIUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HostAdapter extends BaseSwipeAdapter {

    private Context mContext;
    /**
     * Mixed list: String entries are section titles and Host entries are rows; deleting a host
     * removes it from this list directly.
     */
    private List<Object> mHostList;

    /**
     * Both dialogs are reused for every row; the matching holder is refilled before each show.
     */
    public Dialog mDeleteDialog;
    public Dialog mModifyDialog;

    public ModifyHolder mModifyHolder;
    public DeleteHolder mDeleteHolder;

    private Handler mHandler;

    /**
     * The handler serves only to dismiss the first-run popup after a delay.
     */
    public HostAdapter(Context context, List<Object> hostList, Handler handler) {
        mContext = context;
        mHostList = hostList;
        mHandler = handler;

        initModifyDialog();
        initDeleteDialog();
    }

    /**
     * Builds the rename dialog from its layout, injects the ModifyHolder's fields and click
     * handlers, and anchors the window to the bottom at full display width.
     */
    private void initModifyDialog() {
        View view = View.inflate(mContext, R.layout.modify_auth_dialog, null);
        mModifyHolder = new ModifyHolder();
        ViewUtils.inject(mModifyHolder, view);

        mModifyDialog = new Dialog(mContext, R.style.AppThemeDialogNoTitleBar2);
        mModifyDialog.setContentView(view);

        Window dialogWindow = mModifyDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.dialog_anim_style);

        WindowManager.LayoutParams lp = mModifyDialog.getWindow().getAttributes();
        lp.width = ControlApp.getDefaultDisplay().getWidth(); // set width max
        mModifyDialog.getWindow().setAttributes(lp);
    }

    /**
     * Same setup as the rename dialog, with the delete layout and a DeleteHolder.
     */
    private void initDeleteDialog() {
        View view = View.inflate(mContext, R.layout.delete_auth_dialog, null);
        mDeleteHolder = new DeleteHolder();
        ViewUtils.inject(mDeleteHolder, view);

        mDeleteDialog = new Dialog(mContext, R.style.AppThemeDialogNoTitleBar2);
        mDeleteDialog.setContentView(view);

        Window dialogWindow = mDeleteDialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.dialog_anim_style);

        WindowManager.LayoutParams lp = mDeleteDialog.getWindow().getAttributes();
        lp.width = ControlApp.getDefaultDisplay().getWidth(); // set width max

        mDeleteDialog.getWindow().setAttributes(lp);
    }

    @Override public int getCount() {
        // A null list is reported as empty, so no row is requested.
        return mHostList == null ? 0 : mHostList.size();
    }

    @Override public Object getItem(int position) {
        return mHostList == null ? null : mHostList.get(position);
    }

    @Override public long getItemId(int position) {
        // Row ids are positions, so they shift when an entry is removed.
        return position;
    }

    @Override public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    /**
     * Inflates one of three layouts by view type; getItemViewType returns only these three values,
     * so the default branch is not reached. The holder keeps the root view, rides on the view as
     * its tag for fillValues, and sets the swipe menu to lie under the row and be dragged from the
     * right edge.
     */
    @Override public View generateView(int position, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View v = null;
        switch (getItemViewType(position)) {
            case ViewType.AUTH_TITLE:
                v = View.inflate(mContext, R.layout.host_list_item_1, null);
                break;
            case ViewType.AUTH_HOST:
                v = View.inflate(mContext, R.layout.host_list_item_2, null);
                break;
            case ViewType.UNAUTH_HOST:
                v = View.inflate(mContext, R.layout.host_list_item_3, null);
                break;
            default:
                break;
        }
        holder.parent = (ViewGroup) v;
        ViewUtils.inject(holder, v);
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        holder.swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right);
        v.setTag(holder);
        return v;
    }

    /**
     * Rebinds a possibly recycled row: stores the position in the holder for its click handlers,
     * then fills in either a title string or a host row.
     */
    @Override public void fillValues(int position, View convertView) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        Object obj = mHostList.get(position);
        holder.setPosition(position);
        if (obj.getClass() == Host.class) {
            Host host = (Host) obj;

            if (host.isAuth()) {
                holder.hostName.setText(host.getName());
                if (host.isLocalNetwork()) {
                    holder.hostNetwork.setText(R.string.is_loc_network);
                } else {
                    holder.hostNetwork.setText(R.string.is_remote_network);
                }
            } else {
                // Shows the apply-for-authorization hint once per adapter instance, only on the
                // app's first run, over the first unauthorized host bound; the popup is shifted
                // 30dp up from its drop-down spot under the row and closes after 3000 ms.
                if (AppConfig.instance().isFristApp() && isFrist) {
                    isFrist = false;
                    final PopupWindow popupWindow = UIUtil.createPopupWindow(mContext, ResUtil.getString(R.string.prompt_apply_auth_prompt));
                    popupWindow.showAsDropDown(holder.parent, 0, ResUtil.dip2px(-30.0F));

                    mHandler.postDelayed(new Runnable() {
                        @Override public void run() {
                            popupWindow.dismiss();
                        }
                    }, 3000L);
                }
                holder.hostName.setText(host.getName());
                holder.hostLogo.setImageResource(R.drawable.host_remote);
            }

            // isStart keeps the loading animation from being restarted each time the same row is
            // rebound while its host is still loading; it is cleared once loading ends so the next
            // load starts it again.
            if (host.isLoading()) {
                if (!holder.isStart) {
                    holder.hostLogo.setImageResource(R.drawable.loading);
                    AnimationDrawable drawable = (AnimationDrawable) holder.hostLogo.getDrawable();
                    drawable.start();
                    holder.isStart = true;
                }
            } else {
                holder.isStart = false;
                if (host.isLineHost()) {
                    holder.hostLogo.setImageResource(R.drawable.host_loc);
                } else {
                    holder.hostLogo.setImageResource(R.drawable.host_remote);
                }
            }
        } else {
            // Non-Host items are cast to String and shown as the section title.
            holder.hostAuth.setText((String) obj);
        }
    }

    /**
     * Adapter-wide, so the first-run hint shows at most once even across many unauthorized rows.
     */
    private boolean isFrist = true;

    /**
     * Any item whose class is not exactly Host, so subclasses included, is treated as a title.
     */
    @Override public int getItemViewType(int position) {
        int viewType = ViewType.AUTH_TITLE;
        Object obj = mHostList.get(position);
        if (obj.getClass() == Host.class) {
            Host host = (Host) obj;
            viewType = host.isAuth() ? ViewType.AUTH_HOST : ViewType.UNAUTH_HOST;
        }
        return viewType;
    }

    @Override public int getViewTypeCount() {
        // Must match the ViewType constants, which run from 0 to 2 as the list view expects.
        return TYPE_MAX_NUM;
    }

    public static class ViewType {
        public static final int AUTH_TITLE = 0x00;
        public static final int AUTH_HOST = 0x01;
        public static final int UNAUTH_HOST = 0x02;
    }
    public static final int TYPE_MAX_NUM = 3;

    /**
     * Holds one row's views and click handlers, injected by ViewUtils; position is refreshed on
     * every bind because rows are recycled.
     */
    public class ViewHolder {
        @ViewInject(R.id.host_logo) public ImageView hostLogo;
        @ViewInject(R.id.host_name) public TextView hostName;
        @ViewInject(R.id.host_network) public TextView hostNetwork;
        @ViewInject(R.id.host_auth) public TextView hostAuth;

        @ViewInject(R.id.swipe) public SwipeLayout swipeLayout;

        public ViewGroup parent;
        private int position;
        private boolean isStart;

        public void setPosition(int _position) {
            position = _position;
        }

        /**
         * Toggles the row's swipe menu, using the adapter's record of which positions are open.
         */
        @OnClick(value = { R.id.host_more }) private void onMoreClick(View v) {
            if (isOpen(position)) {
                swipeLayout.close();
            } else {
                swipeLayout.open();
            }
        }

        /**
         * Logs an analytics event named for the hosting screen, then opens the rename dialog only
         * for authorized hosts, handing it this row's host, position and SwipeLayout.
         */
        @OnClick(value = { R.id.host_modify }) public void onModifyClick(View v) {
            if (mContext.getClass() == WHomeActivity.class) {
                MobclickAgent.onEvent(mContext, "event_home_modify");
            }
            if (mContext.getClass() == SSwitchActivity.class) {
                MobclickAgent.onEvent(mContext, "event_switch_modify");
            }

            Object obj = mHostList.get(position);
            if (obj.getClass() == Host.class) {
                Host host = (Host) obj;
                if (host.isAuth()) {
                    mModifyHolder.setHost(host);
                    mModifyHolder.setPosition(position, swipeLayout);
                    mModifyDialog.show();
                }
            }
        }

        /**
         * Mirrors the rename path: logs the screen-specific event and opens the delete dialog only
         * for authorized hosts.
         */
        @OnClick(value = { R.id.host_delete }) public void onDeleteClick(View v) {
            if (mContext.getClass() == WHomeActivity.class) {
                MobclickAgent.onEvent(mContext, "event_home_delete");
            }
            if (mContext.getClass() == SSwitchActivity.class) {
                MobclickAgent.onEvent(mContext, "event_switch_delete");
            }

            Object obj = mHostList.get(position);
            if (obj.getClass() == Host.class) {
                Host host = (Host) obj;
                if (host.isAuth()) {
                    mDeleteHolder.setHost(host);
                    mDeleteHolder.setPosition(position, swipeLayout);
                    mDeleteDialog.show();
                }
            }
        }
    }

    /**
     * Backs the shared rename dialog; setHost and setPosition must be called before the dialog is
     * shown, since its click handlers use the host and SwipeLayout they store.
     */
    public class ModifyHolder {
        @ViewInject(R.id.phoneName) private EditText phoneName;
        private Host host;

        private int position;
        private SwipeLayout swipeLayout;

        public void setHost(Host _host) {
            host = _host;
            phoneName.setText(host.getName());
        }

        public void setPosition(int _position, SwipeLayout _swipeLayout) {
            position = _position;
            swipeLayout = _swipeLayout;
        }

        @OnClick(value = { R.id.cancel }) public void onCancelClick(View v) {
            if (mContext.getClass() == WHomeActivity.class) {
                MobclickAgent.onEvent(mContext, "event_home_modify_dg_cancel");
            }
            if (mContext.getClass() == SSwitchActivity.class) {
                MobclickAgent.onEvent(mContext, "event_switch_modify_dg_cancel");
            }
            mModifyDialog.dismiss();
            // Also closes the row's swipe menu so the row returns to rest.
            swipeLayout.close();
        }

        @OnClick(value = { R.id.modify_done }) public void onModifyClick(View v) {
            if (mContext.getClass() == WHomeActivity.class) {
                MobclickAgent.onEvent(mContext, "event_home_modify_dg_modify");
            }
            if (mContext.getClass() == SSwitchActivity.class) {
                MobclickAgent.onEvent(mContext, "event_switch_modify_dg_modify");
            }

            String name = phoneName.getText().toString();
            // On an accepted name the Host in the list is changed in place, the list refreshes and
            // the change is written to the local database; otherwise the dialog stays open and a
            // toast asks for a name.
            if (StrUtil.valid(name)) {
                host.setName(name);

                notifyDataSetChanged();
                mModifyDialog.dismiss();
                AuthUtil.updateDBAuthHost(host);

                swipeLayout.close();
            } else {
                UIUtil.toast(mContext.getApplicationContext(), R.string.name_cannot_empty);
            }
        }
    }

    /**
     * Backs the shared delete dialog and likewise needs the host and SwipeLayout set before
     * showing; phoneName here is a label, not an input.
     */
    public class DeleteHolder {
        @ViewInject(R.id.phoneName) private TextView phoneName;
        private Host host;

        public void setHost(Host _host) {
            host = _host;
            phoneName.setText(host.getName());
        }

        private int position;
        private SwipeLayout swipeLayout;

        public void setPosition(int _position, SwipeLayout _swipeLayout) {
            position = _position;
            swipeLayout = _swipeLayout;
        }

        @OnClick(value = { R.id.cancel }) public void onCancelClick(View v) {
            if (mContext.getClass() == WHomeActivity.class) {
                MobclickAgent.onEvent(mContext, "event_home_delete_dg_cancel");
            }
            if (mContext.getClass() == SSwitchActivity.class) {
                MobclickAgent.onEvent(mContext, "event_switch_delete_dg_cancel");
            }

            mDeleteDialog.dismiss();
            swipeLayout.close();
        }

        @OnClick(value = { R.id.delete_done }) public void onDeleteClick(View v) {
            if (mContext.getClass() == WHomeActivity.class) {
                MobclickAgent.onEvent(mContext, "event_home_delete_dg_delete");
            }
            if (mContext.getClass() == SSwitchActivity.class) {
                MobclickAgent.onEvent(mContext, "event_switch_delete_dg_delete");
            }

            // Deletion goes ahead only while some network is available; without one, nothing
            // changes and a toast reports it.
            if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) {
                // Removes the entry matching the host through equals rather than by index.
                mHostList.remove(host);
                notifyDataSetChanged();
                AuthUtil.deleteDBAuthHost(host);

                // If the deleted host was the phone's current host, that selection is cleared.
                Host curHost = AppConfig.instance().getPhone().getCurHost();
                if (curHost != null && host.equals(curHost)) {
                    AppConfig.instance().getPhone().setCurHost(null);
                }

                // The server delete starts at attempt 0 and runs in the background; the dialog
                // closes and the success toast shows without waiting for its result.
                syncDeleteHttp(host, 0);

                mDeleteDialog.dismiss();
                swipeLayout.close();
                UIUtil.toast(mContext.getApplicationContext(), R.string.delete_success);
            } else {
                UIUtil.toast(mContext.getApplicationContext(), R.string.network_impassability);
            }
        }

        // Retries the server-side delete until it reports success or the retry limit is reached
        private void syncDeleteHttp(final Host host, final int count) {
            // Attempts count from 0 and the check admits 0 through 3, so at most four requests go
            // out: failures at 0, 1, 2 and 3 lead to a call with 4 that sends nothing.
            if (count <= 3) {
                RequestCallBack<String> callBack = new RequestCallBack<String>() {
                    @Override public void onFailure(HttpException error, String msg) {
                        syncDeleteHttp(host, count + 1);
                    }

                    @Override public void onSuccess(final ResponseInfo<String> response) {
                        try {
                            JSONObject jobj = new JSONObject(response.result);
                            final int code = jobj.getInt("code");
                            // Any reply code other than 1000 counts as a failure and triggers
                            // another attempt.
                            if (code != 1000) {
                                syncDeleteHttp(host, count + 1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                CmdUtil.e_deletePC(callBack, host.getHostId());
            }
        }
    }
}
