/*
 * Collects a feedback message and an optional contact string and passes them to a Umeng
 * FeedbackAgent. initView creates the agent, keeps its default conversation, syncs, and fills the
 * contact field from stored user info. A text watcher darkens the header submit button while the
 * content has non-blank text. On submit, non-blank content is added as a user reply and synced,
 * the keyboard is hidden and the screen closes; the back key and the return button close it with
 * the same slide-out animation.
 */
package com.evtatra.control.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;
import com.evtatra.control.R;
import com.evtatra.control.utils.StrUtil;

import java.util.HashMap;
import java.util.Map;

@ContentView(R.layout.feedback)
public class SFeedbackActivity extends BaseActivity {
	@ViewInject(R.id.header_title)
	private TextView mHeadTitle;
	@ViewInject(R.id.header_oper)
	private Button mHeadSubmit;
	
	@ViewInject(R.id.feedback_contact)
	private EditText mFeedbackContact;
	@ViewInject(R.id.feedback_content)
	private EditText mFeedbackContent;
	
	/**
	 * Key of the contact map entry that is read at start and written on submit.
	 */
	private static final String KEY_UMENG_CONTACT_INFO_PLAIN_TEXT = "plain";
	
	/**
	 * Holds the contact as loaded at start or as last saved, and submit compares the field with
	 * it. It stays null when nothing was loaded, so any field text, even empty, counts as changed.
	 */
	private String mContactInfo;
	private FeedbackAgent agent;
	private Conversation defaultConversation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		initView();
		
	}
	
	private void initView() {
		mHeadTitle.setText(R.string.feedback);
		mHeadSubmit.setText(R.string.submit);
		mHeadSubmit.setTextColor(getResources().getColor(R.color.black_b5b5b5));
		
		agent = new FeedbackAgent(this);
		defaultConversation = agent.getDefaultConversation();
		agent.sync();
		
		try {
			// User info is read only when the agent reports an update time above zero. A missing
			// user info or contact map throws inside this block, the trace is printed, and the
			// field stays empty.
			if (agent.getUserInfoLastUpdateAt() > 0) {
				agent.getUserInfo();
				mContactInfo=agent.getUserInfo().getContact().get(KEY_UMENG_CONTACT_INFO_PLAIN_TEXT);
				mFeedbackContact.setText(mContactInfo);
			} 
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		mFeedbackContent.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The text is trimmed, so whitespace-only content keeps the grey colour. The
				// colour is only a cue, because the click handler checks the content again.
				if (s.toString().trim().length() > 0) {
					mHeadSubmit.setTextColor(getResources().getColor(R.color.font_normal));
				} else {
					mHeadSubmit.setTextColor(getResources().getColor(R.color.black_b5b5b5));
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		
	}
	
	@OnClick(R.id.header_return)
	public void returnClick(View v) {
		finish();
		overridePendingTransition(R.anim.no_change, R.anim.out_right);
	}
	
	@OnClick(R.id.header_oper)
	public void sendContentClick(View v) {
		// Logged on every tap, even when nothing is sent.
		MobclickAgent.onEvent(getApplicationContext(), "event_sfeedback_submit");
		
		String feedbackContact = mFeedbackContact.getEditableText().toString().trim();
		String feedbackContent = mFeedbackContent.getEditableText().toString().trim();
		
		// If StrUtil.valid rejects the trimmed content, nothing is sent, no contact is saved and
		// the screen stays open.
		if (StrUtil.valid(feedbackContent)) {
			defaultConversation.addUserReply(feedbackContent);
			agent.sync();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(mFeedbackContent.getWindowToken(), 0);
			}
			
			finish();
			overridePendingTransition(R.anim.no_change, R.anim.out_right);
		}
		
		// The contact is saved when content was sent and the field differs from the one loaded at
		// start (or none was). This runs after finish(), which only schedules closing, so the agent
		// and fields are still usable here.
		if (StrUtil.valid(feedbackContent) && !feedbackContact.equals(mContactInfo)) {
			// The existing user info and contact map are reused so their other data is kept, and
			// only the plain entry is replaced. New objects are made when either one is null.
			UserInfo userInfo = agent.getUserInfo();
			if (userInfo == null) {
				userInfo = new UserInfo();
			}
			
			Map<String, String> contact = userInfo.getContact();
			if (contact == null) {
				contact = new HashMap<String, String>();
			}
			contact.put(KEY_UMENG_CONTACT_INFO_PLAIN_TEXT, feedbackContact);
			userInfo.setContact(contact);
			agent.setUserInfo(userInfo);
			mContactInfo = feedbackContact;
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes back so the default handling does not also run; other keys go to
		// the superclass.
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.no_change, R.anim.out_right);
			result = true;
		}else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
