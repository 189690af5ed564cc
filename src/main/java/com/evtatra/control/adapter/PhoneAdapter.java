/*
 * Backs a swipeable list of phones, picking one of three row layouts from each phone's exact class
 * and black flag, and drives three bottom-sheet dialogs built once in the constructor. Each row's
 * ViewHolder keeps its current position. Its buttons hand that row's OrdinaryPhone and SwipeLayout
 * to a dialog holder, which keeps the original object and edits a clone. Confirming a dialog
 * checks the network state and whether AppConfig reports a bound local PC, then sends a command
 * through CmdUtil. Only a "success" state in the JSON reply changes the original phone or the
 * shared list, and list changes are followed by notifyDataSetChanged.
 */
package com.evtatra.control.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnProgressChanged;
import com.evtatra.control.R;
import com.evtatra.control.common.ControlApp;
import com.evtatra.control.model.AdminPhone;
import com.evtatra.control.model.AppConfig;
import com.evtatra.control.model.OrdinaryPhone;
import com.evtatra.control.model.Phone;
import com.evtatra.control.utils.CmdUtil;
import com.evtatra.control.utils.NetworkUtil;
import com.evtatra.control.utils.ResUtil;
import com.evtatra.control.utils.UIUtil;
import com.evtatra.control.utils.UnitUtil_KB;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list is held by reference, so removals after a successful reply also change the caller's
 * list. mContext is cast to Activity when a No_Permission reply arrives, so it must be an Activity
 * by then.
 */
public class PhoneAdapter extends BaseSwipeAdapter {

    /**
     * Must equal the number of ViewType constants, because Android's adapter contract requires
     * getItemViewType to return values from 0 to this count minus one.
     */
    public static final int VIEW_COUNT = 3;

    private List<Phone> mPhoneArray;
    private Context mContext;

    private LimitSpeedHolder mLimitSpeedHolder;
    private PullBlackHolder mPullBlackHolder;
    private RemoveBlackHolder mRemoveBlackHolder;

    /**
     * Each dialog is created once and reused for every row, so its holder's setPhone must run
     * before each show to point it at the right phone.
     */
    private Dialog mLimitSpeedDialog;
    private Dialog mPullBlackDialog;
    private Dialog mRemoveBlackDialog;

    /**
     * All three dialogs are built eagerly, so their holders exist before any row click can reach
     * them.
     */
    public PhoneAdapter(Context context, List<Phone> phoneArray) {
        mContext = context;
        mPhoneArray = phoneArray;
        initLimitSpeedDialog();
        initPullBlackDialog();
        initRemoveBlackDialog();
    }

    /**
     * Inflates the speed-limit layout and binds its annotated views and progress and click
     * handlers into LimitSpeedHolder. It then docks the dialog at the bottom of the screen with
     * the app's dialog animation and stretches it to the full display width.
     */
    private void initLimitSpeedDialog() {
        View dialogView = View.inflate(mContext, R.layout.limit_speed_dialog, null);
        mLimitSpeedHolder = new LimitSpeedHolder();
        ViewUtils.inject(mLimitSpeedHolder, dialogView);
        mLimitSpeedDialog = new Dialog(mContext, R.style.AppThemeDialogNoTitleBar2);
        mLimitSpeedDialog.setContentView(dialogView);
        Window window = mLimitSpeedDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams lp = mLimitSpeedDialog.getWindow().getAttributes();
        lp.width = ControlApp.getDefaultDisplay().getWidth();
        // setAttributes is the call that applies the changed width to the dialog's window.
        mLimitSpeedDialog.getWindow().setAttributes(lp);
    }

    /**
     * Same bottom-docked, full-width setup as the speed dialog, bound to PullBlackHolder so this
     * layout's pull_black and cancel buttons reach that holder.
     */
    private void initPullBlackDialog() {
        View dialogView = View.inflate(mContext, R.layout.pull_black_dialog, null);
        mPullBlackHolder = new PullBlackHolder();
        ViewUtils.inject(mPullBlackHolder, dialogView);

        mPullBlackDialog = new Dialog(mContext, R.style.AppThemeDialogNoTitleBar2);
        mPullBlackDialog.setContentView(dialogView);
        Window window = mPullBlackDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams lp = mPullBlackDialog.getWindow().getAttributes();
        lp.width = ControlApp.getDefaultDisplay().getWidth();
        mPullBlackDialog.getWindow().setAttributes(lp);
    }

    /**
     * Same setup again, bound to RemoveBlackHolder and its remove and cancel buttons.
     */
    private void initRemoveBlackDialog() {
        View dialogView = View.inflate(mContext, R.layout.remove_black_dialog, null);
        mRemoveBlackHolder = new RemoveBlackHolder();
        ViewUtils.inject(mRemoveBlackHolder, dialogView);

        mRemoveBlackDialog = new Dialog(mContext, R.style.AppThemeDialogNoTitleBar2);
        mRemoveBlackDialog.setContentView(dialogView);
        Window window = mRemoveBlackDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialog_anim_style);
        WindowManager.LayoutParams lp = mRemoveBlackDialog.getWindow().getAttributes();
        lp.width = ControlApp.getDefaultDisplay().getWidth();
        mRemoveBlackDialog.getWindow().setAttributes(lp);
    }

    /**
     * The swipe library looks up this id in each generated row to find the SwipeLayout it opens
     * and closes, so all three row layouts must contain R.id.swipe.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    /**
     * The layout follows the item's view type, and the holder is stored as the view's tag so
     * fillValues can rebind the row for a later position of the same type.
     */
    @Override
    public View generateView(int position, ViewGroup parent) {
        View v = null;
        ViewHolder holder = new ViewHolder();
        switch (getItemViewType(position)) {
            case ViewType.VIEW_ADMIN_ITEM:
                v = LayoutInflater.from(mContext).inflate(R.layout.phone_admin_item, null);
                break;
            case ViewType.VIEW_ORDINARY_ITEM:
                v = LayoutInflater.from(mContext).inflate(R.layout.phone_ordinary_item, null);
                break;
            case ViewType.VIEW_BLACK_ITEM:
                v = LayoutInflater.from(mContext).inflate(R.layout.phone_black_item, null);
                break;
        }
        // Binds both the annotated fields and the @OnClick handlers of this holder to the freshly
        // inflated row.
        ViewUtils.inject(holder, v);
        // LayDown keeps the hidden action buttons fixed beneath the row while it slides, and the
        // row is revealed by dragging from its right edge.
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        holder.swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right);
        v.setTag(holder);
        return v;
    }


    /**
     * Matches exact classes, so a subclass of OrdinaryPhone, or any Phone that is neither class,
     * falls through to the admin layout. For example, an OrdinaryPhone whose isBlack() is true
     * gets VIEW_BLACK_ITEM (2), and one with false gets VIEW_ORDINARY_ITEM (1).
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = ViewType.VIEW_ADMIN_ITEM;
        Phone phone = mPhoneArray.get(position);
        if (phone.getClass() == AdminPhone.class) {
            viewType = ViewType.VIEW_ADMIN_ITEM;
        } else if (phone.getClass() == OrdinaryPhone.class) {
            OrdinaryPhone ordinaryPhone = (OrdinaryPhone) phone;
            if (ordinaryPhone.isBlack()) {
                viewType = ViewType.VIEW_BLACK_ITEM;
            } else {
                viewType = ViewType.VIEW_ORDINARY_ITEM;
            }
        }
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_COUNT;
    }

    /**
     * Rebinds a possibly recycled row. The position is updated first because the holder's click
     * handlers read it to find their phone.
     */
    @Override
    public void fillValues(int position, View convertView) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.setPosition(position);
        Phone phone = mPhoneArray.get(position);
        // A result of 0 from getDrawIdByName means no drawable matches the brand, so the generic
        // company_other logo is shown. Otherwise the lookup runs a second time and its id is used.
        int logo = ResUtil.getDrawIdByName(phone.getBrand()) == 0 ? R.drawable.company_other : ResUtil.getDrawIdByName(phone.getBrand());
        holder.logo.setImageResource(logo);
        holder.name.setText(phone.getName());
    }

    @Override
    public int getCount() {
        return mPhoneArray.size();
    }

    @Override
    public Object getItem(int position) {
        return mPhoneArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when a phone is removed from the list.
        return position;
    }

    /**
     * One holder exists per row view and is reused across positions as rows are recycled.
     * pullBlack and removeBlack are injected from whichever row layout was inflated.
     */
    public class ViewHolder {

        @ViewInject(R.id.phone_logo)
        private ImageView logo;

        @ViewInject(R.id.phone_name)
        private TextView name;

        @ViewInject(R.id.phone_oper)
        private ImageButton oper;

        @ViewInject(R.id.pull_black)
        private Button pullBlack;

        @ViewInject(R.id.remove_black)
        private Button removeBlack;

        @ViewInject(R.id.swipe)
        private SwipeLayout swipeLayout;

        /**
         * Set by fillValues each time the row is bound. The handlers below index mPhoneArray with
         * it.
         */
        private int position;

        public void setPosition(int _position) {
            position = _position;
        }

        /**
         * Chooses between close and open from the adapter's record of open positions rather than
         * from the layout's own state.
         */
        @OnClick(R.id.phone_oper)
        public void onMoreClick(View v) {
            if (PhoneAdapter.this.isOpen(position)) {
                swipeLayout.close();
            } else {
                swipeLayout.open();
            }
        }

        /**
         * Only items whose class is exactly OrdinaryPhone open the blacklist dialog, and others
         * are ignored. The row's SwipeLayout is passed along so the dialog can close it when done.
         */
        @OnClick(R.id.pull_black)
        public void pullBlackClick(View v) {
            Phone phone = mPhoneArray.get(position);
            if (phone.getClass() == OrdinaryPhone.class) {
                mPullBlackHolder.setPhone((OrdinaryPhone) phone, swipeLayout);
                mPullBlackDialog.show();
            }
        }

        /**
         * Same exact-class guard as pullBlackClick, but it feeds the remove dialog.
         */
        @OnClick(R.id.remove_black)
        public void removeBlackClick(View v) {
            Phone phone = mPhoneArray.get(position);
            if (phone.getClass() == OrdinaryPhone.class) {
                mRemoveBlackHolder.setPhone((OrdinaryPhone) phone, swipeLayout);
                mRemoveBlackDialog.show();
            }
        }
    }

    /**
     * Edits speed limits on a clone of the selected phone. A seekbar value of 1024 stands for no
     * limit and is stored as -1; any lower value is stored and formatted as the limit itself.
     */
    private class LimitSpeedHolder {

        @ViewInject(R.id.upload_speed_1)
        private TextView uploadSpeed1;

        @ViewInject(R.id.upload_speed_2)
        private TextView uploadSpeed2;

        @ViewInject(R.id.download_speed_1)
        private TextView downloadSpeed1;

        @ViewInject(R.id.download_speed_2)
        private TextView downloadSpeed2;

        @ViewInject(R.id.upload_seekbar)
        private SeekBar uploadSeekbar;

        @ViewInject(R.id.download_seekbar)
        private SeekBar downloadSeekbar;

        private OrdinaryPhone originalPhone;
        private OrdinaryPhone phone;
        private SwipeLayout swipeLayout;

        /**
         * Speeds below 1024 other than -1 show their formatted value with the bar at that value.
         * -1, or anything at or above 1024, shows the no-limit label with the bar at 1024. For
         * example, an upload speed of 300 puts the bar at 300, while 2048 puts it at 1024.
         */
        public void setPhone(OrdinaryPhone _phone, SwipeLayout _swipeLayout) {
            originalPhone = _phone;
            phone = _phone.clone();
            if (phone.getUploadSpeed() < 1024 && phone.getUploadSpeed() != -1) {
                uploadSpeed2.setPressed(false);
                uploadSpeed1.setPressed(true);
                uploadSpeed1.setText(UnitUtil_KB.formatUnit(phone.getUploadSpeed()));
                uploadSeekbar.setProgress(phone.getUploadSpeed());
            } else {
                uploadSpeed2.setPressed(true);
                uploadSpeed1.setPressed(false);
                uploadSpeed1.setText(R.string.no_limit);
                uploadSeekbar.setProgress(1024);
            }
            if (phone.getDownloadSpeed() < 1024 && phone.getDownloadSpeed() != -1) {
                downloadSpeed2.setPressed(false);
                downloadSpeed1.setPressed(true);
                downloadSpeed1.setText(UnitUtil_KB.formatUnit(phone.getDownloadSpeed()));
                downloadSeekbar.setProgress(phone.getDownloadSpeed());
            } else {
                downloadSpeed2.setPressed(true);
                downloadSpeed1.setPressed(false);
                downloadSpeed1.setText(R.string.no_limit);
                downloadSeekbar.setProgress(1024);
            }
            swipeLayout = _swipeLayout;
        }

        /**
         * fromUser is not checked, so a change made through setProgress also updates the labels
         * and the clone. Reaching 1024 switches to the no-limit label and stores -1.
         */
        @OnProgressChanged(R.id.upload_seekbar)
        public void onUploadProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (progress == 1024) {
                uploadSpeed2.setPressed(true);
                uploadSpeed1.setPressed(false);
                uploadSpeed1.setText(R.string.no_limit);
                phone.setUploadSpeed(-1);
            } else {
                uploadSpeed2.setPressed(false);
                uploadSpeed1.setPressed(true);
                uploadSpeed1.setText(UnitUtil_KB.formatUnit(progress));
                phone.setUploadSpeed(progress);
            }
        }

        /**
         * Same mapping as the upload bar, applied to the download label and speed.
         */
        @OnProgressChanged(R.id.download_seekbar)
        public void onDownloadProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (progress == 1024) {
                downloadSpeed2.setPressed(true);
                downloadSpeed1.setPressed(false);
                downloadSpeed1.setText(R.string.no_limit);
                phone.setDownloadSpeed(-1);
            } else {
                downloadSpeed2.setPressed(false);
                downloadSpeed1.setPressed(true);
                downloadSpeed1.setText(UnitUtil_KB.formatUnit(progress));
                phone.setDownloadSpeed(progress);
            }
        }

        /**
         * Starts the request and dismisses at once. The outcome is reported later by a toast or
         * dialog from the callback.
         */
        @OnClick(R.id.determine)
        public void onDetermineClick(View v) {
            limitSpeedHttp();
            mLimitSpeedDialog.dismiss();
        }

        @OnClick(R.id.cancel)
        public void onCancelClick(View v) {
            mLimitSpeedDialog.dismiss();
            swipeLayout.close();
        }

        /**
         * Sends the clone's MAC and speeds. The original keeps its old limits unless the reply's
         * result.state is "success". With no connection, or no bound local PC, only a toast is
         * shown.
         */
        public void limitSpeedHttp() {
            NetworkUtil.getNetworkState();
            // a network state of 0 means no connection
            if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) {

                if (AppConfig.instance().isBindLocPC()) {
                    // The dialog may be reopened for another phone before the reply arrives.
                    final OrdinaryPhone original = originalPhone, changed = phone;
                    // The trailing arguments are read from the current clone when the request is
                    // sent.
                    CmdUtil.l_limitSpeed(new RequestCallBack<String>() {

                        @Override
                        public void onFailure(HttpException exception, String message) {
                            UIUtil.toast(mContext, R.string.network_impassability);
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // A reply lacking result or state throws JSONException, which is only
                            // logged. A state other than the three handled ones gives no feedback.
                            try {
                                JSONObject object = new JSONObject(responseInfo.result);
                                String state = object.getJSONObject("result").getString("state");
                                if ("success".equals(state)) {
                                    // Copies the edited speeds onto the list's own object, so they
                                    // survive the clone being discarded.
                                    original.setUploadSpeed(changed.getUploadSpeed());
                                    original.setDownloadSpeed(changed.getDownloadSpeed());
                                    UIUtil.toast(mContext, R.string.set_limit_speed_success);
                                } else if ("No_Permission".equals(state)) {
                                    // This cast is why mContext must be an Activity.
                                    UIUtil.showNoAuthDialog((Activity)mContext);
                                } else if ("error".equals(state)) {
                                    UIUtil.toast(mContext, R.string.set_limit_speed_fail);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, phone.getMac(), phone.getUploadSpeed(), phone.getDownloadSpeed());
                } else {
                    UIUtil.toast(mContext, R.string.register_bind_loc);
                }
            } else {
                UIUtil.toast(mContext, R.string.network_impassability);
            }
        }

    }

    /**
     * Confirms blacklisting of one phone. Only its MAC is sent.
     */
    private class PullBlackHolder {

        @ViewInject(R.id.phone_name)
        private TextView phoneName;

        private OrdinaryPhone originalPhone;
        private OrdinaryPhone phone;
        private SwipeLayout swipeLayout;

        public void setPhone(OrdinaryPhone _phone, SwipeLayout _swipeLayout) {
            originalPhone = _phone;
            phone = _phone.clone();
            phoneName.setText(phone.getName());
            swipeLayout = _swipeLayout;
        }

        /**
         * The request runs asynchronously, so the dialog closes and the row slides shut before any
         * reply arrives.
         */
        @OnClick(R.id.pull_black)
        public void onPullBlackClick(View v) {
            pullBlackHttp();
            mPullBlackDialog.dismiss();
            swipeLayout.close();
        }

        @OnClick(R.id.cancel)
        public void onCancelClick(View v) {
            mPullBlackDialog.dismiss();
            swipeLayout.close();
        }

        public void pullBlackHttp() {
            NetworkUtil.getNetworkState();
            // a network state of 0 means no connection
            if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) {

                if (AppConfig.instance().isBindLocPC()) {
                    // Captured now so the callback acts on this phone even if the holder has since
                    // been pointed at another.
                    final OrdinaryPhone original = originalPhone;
                    CmdUtil.l_pullBlack(new RequestCallBack<String>() {
                        @Override
                        public void onFailure(HttpException exception, String message) {
                            UIUtil.toast(mContext, R.string.network_impassability);
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                JSONObject object = new JSONObject(responseInfo.result);
                                String state = object.getJSONObject("result").getString("state");
                                if ("success".equals(state)) {
                                    // Marks the shared object black and drops it from this
                                    // adapter's list. The redraw then moves every later row up by
                                    // one position.
                                    original.setBlack(true);
                                    mPhoneArray.remove(original);
                                    notifyDataSetChanged();
                                    UIUtil.toast(mContext, R.string.pull_black_success);
                                } else if ("No_Permission".equals(state)) {
                                    UIUtil.showNoAuthDialog((Activity) mContext);
                                } else if ("error".equals(state)) {
                                    UIUtil.toast(mContext, R.string.pull_black_fail);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, phone.getMac());
                } else {
                    UIUtil.toast(mContext, R.string.register_bind_loc);
                }
            } else {
                UIUtil.toast(mContext, R.string.network_impassability);
            }
        }

    }

    /**
     * Mirror of PullBlackHolder for taking a phone off the blacklist, wired to its own dialog's
     * remove and cancel buttons.
     */
    private class RemoveBlackHolder {

        @ViewInject(R.id.phone_name)
        private TextView phoneName;

        private OrdinaryPhone originalPhone;
        private OrdinaryPhone phone;
        private SwipeLayout swipeLayout;

        public void setPhone(OrdinaryPhone _phone, SwipeLayout _swipeLayout) {
            originalPhone = _phone;
            phone = _phone.clone();
            phoneName.setText(phone.getName());
            swipeLayout = _swipeLayout;
        }

        @OnClick(R.id.remove)
        public void onRemoveClick(View v) {
            removeBlackHttp();
            mRemoveBlackDialog.dismiss();
            swipeLayout.close();
        }

        @OnClick(R.id.cancel)
        public void onCancelClick(View v) {
            mRemoveBlackDialog.dismiss();
            swipeLayout.close();
        }

        public void removeBlackHttp() {
            NetworkUtil.getNetworkState();
            // a network state of 0 means no connection
            if (NetworkUtil.getNetworkState() != NetworkUtil.NO_CONNECT) {
                if (AppConfig.instance().isBindLocPC()) {
                    final OrdinaryPhone original = originalPhone;
                    CmdUtil.l_removeBlack(new RequestCallBack<String>() {
                        @Override
                        public void onFailure(HttpException exception, String message) {
                            UIUtil.toast(mContext, R.string.network_impassability);
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            try {
                                JSONObject object = new JSONObject(responseInfo.result);
                                String state = object.getJSONObject("result").getString("state");
                                if ("success".equals(state)) {
                                    // Only list membership changes here; the object's black flag
                                    // is left as it was.
                                    mPhoneArray.remove(original);
                                    notifyDataSetChanged();
                                    UIUtil.toast(mContext, R.string.remove_black_success);
                                } else if ("No_Permission".equals(state)) {
                                    UIUtil.showNoAuthDialog((Activity) mContext);
                                } else if ("error".equals(state)) {
                                    UIUtil.toast(mContext, R.string.remove_black_fail);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, phone.getMac());
                } else {
                    UIUtil.toast(mContext, R.string.register_bind_loc);
                }
            } else {
                UIUtil.toast(mContext, R.string.network_impassability);
            }
        }

    }

    /**
     * These values are returned by getItemViewType and switched on in generateView, so they must
     * stay within 0 to VIEW_COUNT - 1.
     */
    public class ViewType {
        public static final int VIEW_ADMIN_ITEM = 0;
        public static final int VIEW_ORDINARY_ITEM = 1;
        public static final int VIEW_BLACK_ITEM = 2;
    }

}
