// Stand-in for xUtils 2 (com.lidroid.xutils): view and listener injection from annotations.
package com.lidroid.xutils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.lidroid.xutils.view.annotation.event.OnProgressChanged;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

    /** Sets the content view from @ContentView, then injects the activity's own declared fields and methods. */
    public static void inject(Activity activity) {
        ContentView contentView = activity.getClass().getAnnotation(ContentView.class);
        if (contentView != null) {
            activity.setContentView(contentView.value());
        }
        inject(activity, activity.getWindow().getDecorView());
    }

    /**
     * Injects the fields and listener methods declared by handler's class (private ones too) with views
     * found under root. Ids missing from root are skipped; a view of the wrong type leaves the field null.
     */
    public static void inject(Object handler, View root) {
        // Only @ViewInject fields are filled in this stub; xUtils also injects fields marked with
        // its resource and preference annotations, and those stay unset here.
        for (Field field : handler.getClass().getDeclaredFields()) {
            ViewInject viewInject = field.getAnnotation(ViewInject.class);
            View view = viewInject == null ? null : root.findViewById(viewInject.value());
            if (view != null) {
                try {
                    field.setAccessible(true);
                    field.set(handler, view);
                } catch (Exception e) {
                    Log.e("ViewUtils", field.getName(), e);
                }
            }
        }
        // Only methods marked @OnClick, @OnItemClick, @OnRadioGroupCheckedChange or
        // @OnProgressChanged are bound in this stub; methods with any other xUtils event
        // annotation, such as @OnLongClick, are never attached.
        for (Method method : handler.getClass().getDeclaredMethods()) {
            method.setAccessible(true);
            try {
                OnClick onClick = method.getAnnotation(OnClick.class);
                OnItemClick onItemClick = method.getAnnotation(OnItemClick.class);
                OnRadioGroupCheckedChange onChecked = method.getAnnotation(OnRadioGroupCheckedChange.class);
                OnProgressChanged onProgress = method.getAnnotation(OnProgressChanged.class);
                Listener listener = new Listener(handler, method);
                for (int id : onClick == null ? new int[0] : onClick.value()) {
                    View view = root.findViewById(id);
                    if (view != null) view.setOnClickListener(listener);
                }
                for (int id : onItemClick == null ? new int[0] : onItemClick.value()) {
                    View view = root.findViewById(id);
                    if (view != null) ((AdapterView<?>) view).setOnItemClickListener(listener);
                }
                for (int id : onChecked == null ? new int[0] : onChecked.value()) {
                    View view = root.findViewById(id);
                    if (view != null) ((RadioGroup) view).setOnCheckedChangeListener(listener);
                }
                for (int id : onProgress == null ? new int[0] : onProgress.value()) {
                    View view = root.findViewById(id);
                    if (view != null) ((SeekBar) view).setOnSeekBarChangeListener(listener);
                }
            } catch (Exception e) {
                Log.e("ViewUtils", method.getName(), e);
            }
        }
    }

    /** Calls one handler method with the arguments of whichever listener it was set as. */
    private static class Listener implements View.OnClickListener, AdapterView.OnItemClickListener,
            RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
        private final Object handler;
        private final Method method;

        Listener(Object handler, Method method) {
            this.handler = handler;
            this.method = method;
        }

        private void call(Object... args) {
            try {
                method.invoke(handler, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onClick(View v) {
            call(v);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            call(parent, view, position, id);
        }

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            call(group, checkedId);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            call(seekBar, progress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
