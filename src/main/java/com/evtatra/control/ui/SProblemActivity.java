/*
 * Shows a static list of common questions from a bundled asset. initView parses
 * problem/problems.xml through ParseUtil and inflates one problem_item row per Problem, fills it
 * with the title and content, and appends it in list order to the container. The back key and the
 * return button close the screen with the slide-out animation.
 */
package com.evtatra.control.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.evtatra.control.R;
import com.evtatra.control.model.Problem;
import com.evtatra.control.utils.ParseUtil;

import java.io.IOException;
import java.util.List;

@ContentView(R.layout.problem)
public class SProblemActivity extends BaseActivity {
	@ViewInject(R.id.header_title)
	private TextView mHeadTitle;
	
	@ViewInject(R.id.problem_container)
	private LinearLayout mProblemContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		initView();
		
	}
	
	private void initView() {
		mHeadTitle.setText(R.string.common_problem);
		
		try {
			// An IOException can only come from opening or parsing the asset, which happens before
			// any row is added. On failure the trace is printed and the container stays empty
			// under the title.
			List<Problem> problems = ParseUtil.parseProblems(getAssets().open("problem/problems.xml"));
			for (Problem problem : problems) {
				View v = View.inflate(getApplicationContext(), R.layout.problem_item, null);
				((TextView)v.findViewById(R.id.problem_title)).setText(problem.getTitle());
				((TextView)v.findViewById(R.id.problem_content)).setText(problem.getContent());
				mProblemContainer.addView(v);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	@OnClick(R.id.header_return)
	public void returnClick(View v) {
		finish();
		overridePendingTransition(R.anim.no_change, R.anim.out_right);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
