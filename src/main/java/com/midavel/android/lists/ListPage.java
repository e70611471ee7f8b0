package com.midavel.android.lists;

import android.content.Intent;
import android.view.View;

import com.googlecode.totallylazy.Option;
import com.midavel.android.AppActivity;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.navigation.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * A page whose content is a ListFragment. A list of a disk folder (its data has a storageId) gets
 * an upload button beside its right buttons: it picks files for AppActivity's request 1234.
 */
public class ListPage extends Page {
    private final ListFragment fragment;

    public ListPage(AppActivity activity, ListFragment fragment, String navigatorLevel) {
        super(activity, fragment, navigatorLevel);
        this.fragment = fragment;
        fragment.onData().filter(data -> !data.storageId.isEmpty()).take(1).subscribe(data -> {
            ButtonSetting setting = new ButtonSetting();
            setting.type = "upload";
            View upload = new CustomButtonFactory(activity).getButtonFromSettings(setting);
            upload.setOnClickListener(v -> activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 1234));
            List<View> buttons = new ArrayList<>(getRightButton().getOrElse(new ArrayList<>()));
            buttons.add(upload);
            setRightButton(Option.some(buttons));
        });
    }

    @Override
    public ListFragment getFragment() {
        return fragment;
    }
}
