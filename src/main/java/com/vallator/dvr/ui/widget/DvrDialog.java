/*
 * Builds one Dialog subclass that serves many kinds of dialog. Each constructor passes a theme to
 * Dialog, and most then set one layout with setContentView and wire its buttons to one of four
 * listener interfaces. Message dialogs come from the constructor that takes a type and an
 * OnButtonClickListener, option menus from the one that takes an index and a menuType, and WiFi
 * credential forms from the constructors that take an OnConnectListener. Each setup replaces the
 * content view, so later findViewById calls, including those in setButtonTexts, setTitle, setSsid
 * and setMessage, only see views of the last layout set. Listeners kept in fields are read when a
 * button is clicked, while listeners passed to a constructor are captured at that moment; the
 * dialog also dismisses itself whenever its window loses focus.
 */
package com.vallator.dvr.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vallator.dvr.R;
import com.vallator.dvr.utils.ToastUtils;

public class DvrDialog extends Dialog {

    /**
     * Log tag used only for the message logged when a passcode change is submitted.
     */
    private static final String TAG = "CustomProgressDialog";
    /**
     * Read at click time by the cancel and connect buttons that DvrDialog(Context) wires, so it
     * may be set after construction; while it is null those clicks do nothing.
     */
    public OnConnectListener connectListener;
    /**
     * Stored by setButtonListener; the show methods below use the listener passed to them as an
     * argument rather than this field.
     */
    public OnButtonClickListener buttonListener;
    /**
     * Written only by setSsid, which also puts it into wifi_ssid_tv.
     */
    private String ssid = null;
    /**
     * Stored by every constructor that chains through a theme id; DvrDialog(Context) leaves it
     * null. showGoSetting reads it to load string resources, so that method needs a dialog built
     * through one of the themed constructors.
     */
    private Context context = null;
    /**
     * TYPE_FINISH, TYPE_ONE_CLICK_LOAD, TYPE_NO_CLICK_LOAD, TYPE_ONE_CLICK_MSG, TYPE_GO_SETTING,
     * TYPE_ADD_DEVICE_HELP and TYPE_BLUETOOTH select a layout in the message constructor.
     * TYPE_PARK_GUARD, TYPE_PROTECT, TYPE_RATIO and 13 through 24 select one in the menu
     * constructor. TYPE_PARK_GUARD is matched by both, but the message constructor does nothing
     * for it, and a value that no branch matches leaves the dialog with no layout.
     */
    public static final int TYPE_FINISH = 1;
    public static final int TYPE_ONE_CLICK_LOAD= 4;
    public static final int TYPE_NO_CLICK_LOAD= 5;
    public static final int TYPE_GO_SETTING = 7;
    public static final int TYPE_PARK_GUARD = 8;
    public static final int TYPE_PROTECT = 9;
    public static final int TYPE_RATIO = 10;
    public static final int TYPE_ADD_DEVICE_HELP = 11;
    public static final int TYPE_BLUETOOTH = 12;
    public static final int TYPE_IMAGE_SIZE = 13;
    public static final int TYPE_SOUND_RECORD = 14;
    public static final int TYPE_VIDEO_LENGTH = 15;
    public static final int TYPE_SHUTTER_SOUND = 16;
    public static final int TYPE_TIME_STAMP = 17;
    public static final int TYPE_GESTURE_PHOTO = 18;
    public static final int TYPE_WARN_SOUND = 19;
    public static final int TYPE_FLICKER = 20;
    public static final int TYPE_WDR = 21;
    public static final int TYPE_WDR_SECOND = 22;
    public static final int TYPE_SOUND_LEVEL = 23;
    public static final int TYPE_SOUND_RECORD_LIST = 24;
    public static final int TYPE_ONE_CLICK_MSG = 6;
    public static final int TYPE_UNUSED_2 = 2;
    public static final int TYPE_UNUSED_3 = 3;

    /**
     * Only the buttons of DvrDialog(Context) read this field; the other connect-form constructors
     * capture the listener given to them.
     */
    public void setConnectListener(OnConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setButtonListener(OnButtonClickListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    /**
     * Receives the values of the WiFi forms. In the passcode form, name is the ssid constructor
     * argument and password is the confirmed new passcode; in the name form, password is a fixed
     * literal.
     */
    public interface OnConnectListener {
        void onConnect(String name, String password);
        void onCancel();
    }

    /**
     * Callback pair for message dialogs. Neither button in showFinish, showBluetooth,
     * showGoSetting or showAddDeviceHelp dismisses the dialog, so the implementation decides
     * whether it closes.
     */
    public interface OnButtonClickListener {
        void onConfirm();
        void onCancel();
    }

    /**
     * Receives the value of the chosen menu option. Each setup method maps button ids to values
     * itself, so the value is not always the button's position (see setupImageSize).
     */
    public interface OnOptionSelectedListener {
        void onOptionSelected(int option);
    }

    public void setOptionListener(OnOptionSelectedListener optionListener) {
        this.optionListener = optionListener;
    }

    /**
     * Stored by setOptionListener; the setup methods report to the listener given to the menu
     * constructor instead of this field.
     */
    public OnOptionSelectedListener optionListener;

    /**
     * Called by the ok_bt button of every menu layout. The menu dialogs never dismiss themselves
     * on OK, so this callback has to close the dialog if it should close.
     */
    public interface OnOkClickListener {

        void onOkClick();
    }

    /**
     * Read when OK is clicked, so setOkListener can be called after the menu constructor has
     * already built the layout; while it is null, OK clicks do nothing.
     */
    public OnOkClickListener okListener;

    public void setOkListener(OnOkClickListener okListener) {
        this.okListener = okListener;
    }

    /**
     * Builds the connect form from change_dvr_dialog in a centred window. Its two buttons only
     * forward to the connectListener field and never dismiss the dialog.
     */
    public DvrDialog(Context context) {
        super(context, R.style.CustomSelectDialog);
        setContentView(R.layout.change_dvr_dialog);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        TextView tv = findViewById(R.id.id_tv_loadingmsg);
        EditText wifiPwdEt = findViewById(R.id.wifi_pwd_et);
        EditText wifiSsidEt = findViewById(R.id.wifi_ssid_et);
        // Cancel does not close the dialog; the listener's onCancel has to dismiss it if needed.
        findViewById(R.id.cancle_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectListener != null) {
                    connectListener.onCancel();
                }
            }
        });
        // Both fields are trimmed, so surrounding spaces never reach onConnect; an empty field is
        // passed on as an empty string without any check.
        findViewById(R.id.connect_device_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectListener != null) {
                    connectListener.onConnect(wifiSsidEt.getText().toString().trim(),wifiPwdEt.getText().toString().trim());
                }
            }
        });
    }

    /**
     * Base of the chained constructors: applies the theme and stores context but sets no layout,
     * so a chained constructor must call setContentView before any findViewById.
     */
    public DvrDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    /**
     * Chained to by the constructors that pass a message or SSID; only the theme and context are
     * applied here.
     */
    public DvrDialog(Context context, int themeResId, String ssid) {
        super(context, themeResId);
        this.context = context;
    }

    /**
     * Uses the CustomProgressDialog theme and leaves the content empty until a show or setup
     * method sets a layout.
     */
    public DvrDialog(Context context, String ssid) {
        this(context, R.style.CustomProgressDialog, ssid);
        this.context = context;
    }

    /**
     * Menu constructor. index is the value to pre-select and menuType picks the setup method,
     * which receives the listener captured here. A menuType that matches no branch leaves the
     * dialog without content.
     */
    public DvrDialog(Context context, int index, int menuType, final OnOptionSelectedListener optionListener) {
        this(context, R.style.CustomProgressDialog);
        this.context = context;
        if (menuType == TYPE_PARK_GUARD) {
            setupParkGuard(index, optionListener);
        } else if (menuType == TYPE_PROTECT) {
            setupProtect(index, optionListener);
        } else if (menuType == TYPE_RATIO) {
            setupRatio(index, optionListener);
        } else if (menuType == TYPE_IMAGE_SIZE) {
            setupImageSize(index, optionListener);
        } else if (menuType == TYPE_SOUND_RECORD) {
            setupSoundRecord(index, optionListener);
        } else if (menuType == TYPE_VIDEO_LENGTH) {
            setupVideoLength(index, optionListener);
        } else if (menuType == TYPE_SHUTTER_SOUND) {
            setupShutterSound(index, optionListener);
        } else if (menuType == TYPE_TIME_STAMP) {
            setupTimeStamp(index, optionListener);
        } else if (menuType == TYPE_GESTURE_PHOTO) {
            setupGesturePhoto(index, optionListener);
        } else if (menuType == TYPE_WARN_SOUND) {
            setupWarnSound(index, optionListener);
        } else if (menuType == TYPE_FLICKER) {
            setupFlicker(index, optionListener);
        } else if (menuType == TYPE_WDR) {
            setupWdr(index, optionListener);
        } else if (menuType == TYPE_WDR_SECOND) {
            setupWdrSecond(index, optionListener);
        } else if (menuType == TYPE_SOUND_LEVEL) {
            setupSoundLevel(index, optionListener);
        } else if (menuType == TYPE_SOUND_RECORD_LIST) {
            setupSoundRecordList(index, optionListener);
        }
    }


    /**
     * Pre-selects and reports by child position: the first child reports 0 and any other child
     * reports 1. For example, index 1 checks the second button, and tapping the first then reports
     * 0. An index beyond the last child leaves every button unchecked.
     */
    private void setupSoundRecordList(int index, final OnOptionSelectedListener optionListener) {
        setContentView(R.layout.custom_dialog_set_sound_record);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        final RadioGroup rg = findViewById(R.id.sound_record_rg);
        // Every child is cast to RadioButton, so sound_record_rg may hold only RadioButtons.
        // Setting the states before the listener is attached keeps the initial selection from
        // being reported.
        for (int i = 0; i < rg.getChildCount(); i++) {
            RadioButton button = (RadioButton) rg.getChildAt(i);
            if (index == i) {
                button.setChecked(true);
            } else {
                button.setChecked(false);
            }
        }
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton button = findViewById(checkedId);
                // With three or more children, every child after the first reports 1.
                // optionListener is called without a null check, so this menu type needs a
                // non-null listener.
                if (rg.getChildAt(0).getId() == checkedId) {
                    optionListener.onOptionSelected(0);
                } else {
                    optionListener.onOptionSelected(1);
                }
            }
        });
        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View view) {
                if (okListener != null) {
                    okListener.onOkClick();
                }
            }
        });
    }
    /**
     * Options are matched by the integer in each button's tag, not by position. If the tags were
     * "0", "5" and "10", an index of 5 would check the second button, and tapping the third would
     * report 10.
     */
    private void setupSoundLevel(int index, OnOptionSelectedListener optionListener) {
        setContentView(R.layout.custom_dialog_sound_level);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        final RadioGroup rg = findViewById(R.id.ratio_rg);

        // Each option carries its value in the view tag
        for (int i = 0; i < rg.getChildCount(); i++) {
            RadioButton button = (RadioButton) rg.getChildAt(i);
            // Every child needs a tag holding an integer: a missing tag fails in toString and a
            // non-numeric one throws NumberFormatException. An index that equals no tag leaves all
            // buttons unchecked.
            if (index == Integer.parseInt(button.getTag().toString())) {
                button.setChecked(true);
            } else {
                button.setChecked(false);
            }
        }

        // Attached after the initial states, so the pre-selection is not reported. optionListener
        // is called without a null check, so this menu type needs a non-null listener.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View button = findViewById(checkedId);
                // checkedId is the id of the button just checked. Its tag is parsed the same way
                // as in the pre-selection loop, so the reported value is on the same scale as
                // index.
                int option = Integer.parseInt(button.getTag().toString());

                optionListener.onOptionSelected(option);
            }

        });

        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View view) {
                if (okListener != null) {
                    okListener.onOkClick();
                }
            }
        });

    }
    /**
     * Message constructor. The message is chained into the ssid slot and then shown by the chosen
     * show method. buttonListener is captured by the showFinish, showGoSetting, showAddDeviceHelp
     * and showBluetooth layouts; the other types ignore it.
     */
    public DvrDialog(Context context, String title, String message, int type, final OnButtonClickListener buttonListener) {
        this(context, R.style.CustomProgressDialog, message);
        if (type == TYPE_FINISH) {
            showFinish(title, message, buttonListener);
        } else if (type == TYPE_ONE_CLICK_LOAD) {
            showOneClickLoad(title, message);
        } else if (type == TYPE_ONE_CLICK_MSG) {
            showOneClickMsg(title, message);
        } else if (type == TYPE_NO_CLICK_LOAD) {
            showNoClickLoad(title, message);
        } else if (type == TYPE_GO_SETTING) {
            showGoSetting(buttonListener);
        } else if (type == TYPE_PARK_GUARD) {

        } else if (type == TYPE_ADD_DEVICE_HELP) {
            showAddDeviceHelp(buttonListener);
        } else if (type == TYPE_BLUETOOTH) {
            showBluetooth(title, message, buttonListener);
        }
    }

    /**
     * The message goes into message_title only when it is non-empty, so a null or empty message
     * keeps the layout's own text. Both buttons forward to buttonListener and leave the dialog
     * open.
     */
    public void showFinish(String title, String message, final OnButtonClickListener buttonListener) {
        setContentView(R.layout.custom_dialog_finish);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        Button cancelBt = findViewById(R.id.cancel_bt);
        if(!TextUtils.isEmpty(message)){
            TextView message_title =  findViewById(R.id.message_title);
            message_title.setText(message);
        }
        // buttonListener is called directly, so a dialog of this type needs a non-null listener.
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonListener.onCancel();
            }
        });
        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonListener.onConfirm();
            }
        });
    }

    /**
     * Wired like showFinish but on the custom_dialog_bluetooth layout; a non-null buttonListener
     * is needed because both buttons call it directly.
     */
    public void showBluetooth(String title, String message, final OnButtonClickListener buttonListener) {
        setContentView(R.layout.custom_dialog_bluetooth);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        Button cancelBt = findViewById(R.id.cancel_bt);
        if(!TextUtils.isEmpty(message)){
            TextView message_title =  findViewById(R.id.message_title);
            message_title.setText(message);
        }
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonListener.onCancel();
            }
        });
        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonListener.onConfirm();
            }
        });
    }

    /**
     * Needs a current layout that holds both cancel_bt and ok_bt, as the layouts of showFinish and
     * showBluetooth do. With any other layout findViewById returns null and setText throws, so
     * call this after the constructor has set one of those layouts.
     */
    public void setButtonTexts(String confirmText, String cancelText) {
        ((Button)findViewById(R.id.cancel_bt)).setText(cancelText);
        ((Button)findViewById(R.id.ok_bt)).setText(confirmText);
    }

    /**
     * This is an overload of Dialog.setTitle, picked for String arguments. It writes into
     * message_title, the same view the show methods use for the message, so it replaces the
     * message text. It throws when the layout has no message_title, unlike setMessage.
     */
    public void setTitle(String title) {
        ((TextView)findViewById(R.id.message_title)).setText(title);
    }

    /**
     * Message-only dialog whose OK button dismisses it without any callback.
     */
    public void showOneClickMsg(String title, String message) {
        setContentView(R.layout.custom_dialog_one_click_msg);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        if(!TextUtils.isEmpty(message)){
            TextView message_title =  findViewById(R.id.message_title);
            message_title.setText(message);
        }
        // Dismissing here is the only action, so no listener learns that OK was pressed.
        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
    /**
     * Wires no buttons. setCancelable(false) stops the back key and outside touches from closing
     * it, so it closes through a dismiss call from code, or through onWindowFocusChanged when
     * focus is lost.
     */
    public void showNoClickLoad(String title, String message) {
        setContentView(R.layout.custom_dialog_no_click_load);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        if(!TextUtils.isEmpty(message)){
            TextView message_title =  findViewById(R.id.message_title);
            message_title.setText(message);
        }
        setCancelable(false);
    }
    /**
     * Same behaviour as showOneClickMsg on the custom_dialog_one_click_load layout; unlike
     * showNoClickLoad it stays cancelable.
     */
    public void showOneClickLoad(String title, String message) {
        setContentView(R.layout.custom_dialog_one_click_load);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        if(!TextUtils.isEmpty(message)){
            TextView message_title =  findViewById(R.id.message_title);
            message_title.setText(message);
        }
        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Builds an HTML string from two string resources and renders it into message_title with
     * Html.fromHtml. It reads the context field, so the dialog must come from a themed
     * constructor.
     */
    public void showGoSetting(final OnButtonClickListener buttonListener) {
        setContentView(R.layout.custom_dialog_go_setting);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        // The second resource follows a font tag, so Html.fromHtml shows it in that colour after
        // the plain hint text.
        StringBuilder sb = new StringBuilder();
        sb.append("<html>"
                + "<head>"
                + "</head>"
                + "<body>"
                +"<p>"
                + context.getString(R.string.dvr_connect_setting_hint)
                +"<font color=\"#aabb00\">"
                + context.getString(R.string.dvr_connect_setting_hint_name)
                +"</p>"
                + "</body>"
                + "</html>");
        // The close icon dismisses without telling buttonListener, so onConfirm fires only for the
        // OK button.
        findViewById(R.id.id_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ((TextView)findViewById(R.id.message_title)).setText(Html.fromHtml(sb.toString()));
        // onConfirm does not dismiss; the listener decides whether the dialog closes.
        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonListener.onConfirm();
            }
        });
    }
    /**
     * The help layout has only help_ok_bt, which calls onConfirm directly; a non-null
     * buttonListener is needed and the dialog stays open afterwards.
     */
    private void showAddDeviceHelp(final OnButtonClickListener buttonListener) {
        setContentView(R.layout.custom_dialog_add_device_help);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        findViewById(R.id.help_ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonListener.onConfirm();
            }
        });
    }
    /**
     * Park guard menu with four options. Index 0 to 3 checks park_00 to park_03, and any other
     * index falls back to park_00. Selections map back to the same 0 to 3, so an index of 7 shows
     * park_00, and picking park_02 then reports 2.
     */
    public void setupParkGuard(int index, final OnOptionSelectedListener optionListener) {
        setContentView(R.layout.custom_dialog_set_parkguard);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okListener != null) {
                    okListener.onOkClick();
                }
            }
        });

        final RadioGroup rg = findViewById(R.id.park_rg);
        // rg.check runs before the change listener is attached, so the pre-selection does not
        // notify optionListener.
        switch (index) {
            case 0:
                rg.check(R.id.park_00);
                break;
            case 1:
                rg.check(R.id.park_01);
                break;
            case 2:
                rg.check(R.id.park_02);
                break;
            case 3:
                rg.check(R.id.park_03);
                break;
            default:
                rg.check(R.id.park_00);
                break;
        }

        // Any checked id other than park_01, park_02 or park_03, including park_00, reports 0.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int option = 0;
                switch (checkedId) {
                    case R.id.park_01:
                        option = 1;
                        break;
                    case R.id.park_02:
                        option = 2;
                        break;
                    case R.id.park_03:
                        option = 3;
                        break;
                    default:
                        option = 0;
                        break;
                }
                if (optionListener != null) {
                    optionListener.onOptionSelected(option);
                }
            }
        });
    }
    /**
     * Protect menu with the same four-option pattern as setupParkGuard: index 0 to 3 picks
     * protect_00 to protect_03, other indexes fall back to protect_00, and selections report 0 to
     * 3.
     */
    public void setupProtect(int index, final OnOptionSelectedListener optionListener) {
        setContentView(R.layout.custom_dialog_set_protect);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okListener != null) {
                    okListener.onOkClick();
                }
            }
        });

        final RadioGroup rg = findViewById(R.id.protect_rg);
        switch (index) {
            case 0:
                rg.check(R.id.protect_00);
                break;
            case 1:
                rg.check(R.id.protect_01);
                break;
            case 2:
                rg.check(R.id.protect_02);
                break;
            case 3:
                rg.check(R.id.protect_03);
                break;
            default:
                rg.check(R.id.protect_00);
                break;
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int option = 0;
                switch (checkedId) {
                    case R.id.protect_01:
                        option = 1;
                        break;
                    case R.id.protect_02:
                        option = 2;
                        break;
                    case R.id.protect_03:
                        option = 3;
                        break;
                    default:
                        option = 0;
                        break;
                }
                if (optionListener != null) {
                    optionListener.onOptionSelected(option);
                }
            }
        });
    }

    /**
     * Two-option menu: index 1 checks ratio_01 and every other index checks ratio_00; ratio_01
     * reports 1 and anything else reports 0.
     */
    public void setupRatio(int index, final OnOptionSelectedListener optionListener) {
        setContentView(R.layout.custom_dialog_set_ratio);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okListener != null) {
                    okListener.onOkClick();
                }
            }
        });

        final RadioGroup rg = findViewById(R.id.ratio_rg);
        switch (index) {
            case 0:
                rg.check(R.id.ratio_00);
                break;
            case 1:
                rg.check(R.id.ratio_01);
                break;
            default:
                rg.check(R.id.ratio_00);
                break;
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int option = 0;
                switch (checkedId) {
                    case R.id.ratio_01:
                        option = 1;
                        break;
                    default:
                        option = 0;
                        break;
                }
                if (optionListener != null) {
                    optionListener.onOptionSelected(option);
                }
            }
        });
    }

    /**
     * Index 0 to 2 pre-selects image_size_00 to image_size_02, and any other index falls back to
     * image_size_00.
     */
    public void setupImageSize(int index, final OnOptionSelectedListener optionListener) {
        setContentView(R.layout.custom_dialog_set_image_size);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okListener != null) {
                    okListener.onOkClick();
                }
            }
        });

        final RadioGroup rg = findViewById(R.id.image_size_rg);
        switch (index) {
            case 0:
                rg.check(R.id.image_size_00);
                break;
            case 1:
                rg.check(R.id.image_size_01);
                break;
            case 2:
                rg.check(R.id.image_size_02);
                break;
            default:
                rg.check(R.id.image_size_00);
                break;
        }

        // The reported option values run in reverse order of the buttons
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Traced: image_size_00 reports 5, image_size_01 reports 4 and image_size_02
                // reports 3. Index 0 pre-selects the button that reports 5, so the index a caller
                // passes and the option it gets back are on different scales.
                int option = 5;
                switch (checkedId) {
                    case R.id.image_size_01:
                        option = 4;
                        break;
                    case R.id.image_size_02:
                        option = 3;
                        break;
                    default:
                        option = 5;
                        break;
                }
                if (optionListener != null) {
                    optionListener.onOptionSelected(option);
                }
            }
        });
    }
    /**
     * Uses the same layout as setupSoundRecordList but matches the ids sound_record_00 and
     * sound_record_01 instead of child positions, and checks optionListener for null:
     * sound_record_01 reports 1 and anything else reports 0.
     */
    public void setupSoundRecord(int index, final OnOptionSelectedListener optionListener) {
        setContentView(R.layout.custom_dialog_set_sound_record);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okListener != null) {
                    okListener.onOkClick();
                }
            }
        });

        final RadioGroup rg = findViewById(R.id.sound_record_rg);
        switch (index) {
            case 0:
                rg.check(R.id.sound_record_00);
                break;
            case 1:
                rg.check(R.id.sound_record_01);
                break;
            default:
                rg.check(R.id.sound_record_00);
                break;
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int option = 0;
                switch (checkedId) {
                    case R.id.sound_record_01:
                        option = 1;
                        break;
                    default:
                        option = 0;
                        break;
                }
                if (optionListener != null) {
                    optionListener.onOptionSelected(option);
                }
            }
        });
    }
    /**
     * Three-option menu: index 0 to 2 checks video_length_00 to video_length_02, other indexes
     * fall back to the first, and selections report 0 to 2.
     */
    public void setupVideoLength(int index, final OnOptionSelectedListener optionListener) {
        setContentView(R.layout.custom_dialog_set_video_length);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okListener != null) {
                    okListener.onOkClick();
                }
            }
        });

        final RadioGroup rg = findViewById(R.id.video_length_rg);
        switch (index) {
            case 0:
                rg.check(R.id.video_length_00);
                break;
            case 1:
                rg.check(R.id.video_length_01);
                break;
            case 2:
                rg.check(R.id.video_length_02);
                break;
            default:
                rg.check(R.id.video_length_00);
                break;
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int option = 0;
                switch (checkedId) {
                    case R.id.video_length_01:
                        option = 1;
                        break;
                    case R.id.video_length_02:
                        option = 2;
                        break;
                    default:
                        option = 0;
                        break;
                }
                if (optionListener != null) {
                    optionListener.onOptionSelected(option);
                }
            }
        });
    }
    /**
     * Two-option menu: shutter_sound_01 reports 1 and anything else reports 0; an index other than
     * 1 pre-selects shutter_sound_00.
     */
    public void setupShutterSound(int index, final OnOptionSelectedListener optionListener) {
        setContentView(R.layout.custom_dialog_set_shutter_sound);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okListener != null) {
                    okListener.onOkClick();
                }
            }
        });

        final RadioGroup rg = findViewById(R.id.shutter_sound_rg);
        switch (index) {
            case 0:
                rg.check(R.id.shutter_sound_00);
                break;
            case 1:
                rg.check(R.id.shutter_sound_01);
                break;
            default:
                rg.check(R.id.shutter_sound_00);
                break;
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int option = 0;
                switch (checkedId) {
                    case R.id.shutter_sound_01:
                        option = 1;
                        break;
                    default:
                        option = 0;
                        break;
                }
                if (optionListener != null) {
                    optionListener.onOptionSelected(option);
                }
            }
        });
    }
    /**
     * Two-option menu: time_stamp_01 reports 1 and anything else reports 0; an index other than 1
     * pre-selects time_stamp_00.
     */
    public void setupTimeStamp(int index, final OnOptionSelectedListener optionListener) {
        setContentView(R.layout.custom_dialog_set_time_stamp);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okListener != null) {
                    okListener.onOkClick();
                }
            }
        });

        final RadioGroup rg = findViewById(R.id.time_stamp_rg);
        switch (index) {
            case 0:
                rg.check(R.id.time_stamp_00);
                break;
            case 1:
                rg.check(R.id.time_stamp_01);
                break;
            default:
                rg.check(R.id.time_stamp_00);
                break;
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int option = 0;
                switch (checkedId) {
                    case R.id.time_stamp_01:
                        option = 1;
                        break;
                    default:
                        option = 0;
                        break;
                }
                if (optionListener != null) {
                    optionListener.onOptionSelected(option);
                }
            }
        });
    }
    /**
     * Two-option menu: gesture_photo_01 reports 1 and anything else reports 0; an index other than
     * 1 pre-selects gesture_photo_00.
     */
    public void setupGesturePhoto(int index, final OnOptionSelectedListener optionListener) {
        setContentView(R.layout.custom_dialog_set_gesture_photo);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okListener != null) {
                    okListener.onOkClick();
                }
            }
        });

        final RadioGroup rg = findViewById(R.id.gesture_photo_rg);
        switch (index) {
            case 0:
                rg.check(R.id.gesture_photo_00);
                break;
            case 1:
                rg.check(R.id.gesture_photo_01);
                break;
            default:
                rg.check(R.id.gesture_photo_00);
                break;
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int option = 0;
                switch (checkedId) {
                    case R.id.gesture_photo_01:
                        option = 1;
                        break;
                    default:
                        option = 0;
                        break;
                }
                if (optionListener != null) {
                    optionListener.onOptionSelected(option);
                }
            }
        });
    }
    /**
     * Two-option menu: warn_sound_01 reports 1 and anything else reports 0; an index other than 1
     * pre-selects warn_sound_00.
     */
    public void setupWarnSound(int index, final OnOptionSelectedListener optionListener) {
        setContentView(R.layout.custom_dialog_set_warn_sound);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okListener != null) {
                    okListener.onOkClick();
                }
            }
        });

        final RadioGroup rg = findViewById(R.id.warn_sound_rg);
        switch (index) {
            case 0:
                rg.check(R.id.warn_sound_00);
                break;
            case 1:
                rg.check(R.id.warn_sound_01);
                break;
            default:
                rg.check(R.id.warn_sound_00);
                break;
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int option = 0;
                switch (checkedId) {
                    case R.id.warn_sound_01:
                        option = 1;
                        break;
                    default:
                        option = 0;
                        break;
                }
                if (optionListener != null) {
                    optionListener.onOptionSelected(option);
                }
            }
        });
    }
    /**
     * Two-option menu: flicker_01 reports 1 and anything else reports 0; an index other than 1
     * pre-selects flicker_00.
     */
    public void setupFlicker(int index, final OnOptionSelectedListener optionListener) {
        setContentView(R.layout.custom_dialog_set_flicker);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okListener != null) {
                    okListener.onOkClick();
                }
            }
        });

        final RadioGroup rg = findViewById(R.id.flicker_rg);
        switch (index) {
            case 0:
                rg.check(R.id.flicker_00);
                break;
            case 1:
                rg.check(R.id.flicker_01);
                break;
            default:
                rg.check(R.id.flicker_00);
                break;
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int option = 0;
                switch (checkedId) {
                    case R.id.flicker_01:
                        option = 1;
                        break;
                    default:
                        option = 0;
                        break;
                }
                if (optionListener != null) {
                    optionListener.onOptionSelected(option);
                }
            }
        });
    }
    /**
     * Two-option menu: wdr_01 reports 1 and anything else reports 0; an index other than 1
     * pre-selects wdr_00.
     */
    public void setupWdr(int index, final OnOptionSelectedListener optionListener) {
        setContentView(R.layout.custom_dialog_set_wdr);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okListener != null) {
                    okListener.onOkClick();
                }
            }
        });

        final RadioGroup rg = findViewById(R.id.wdr_rg);
        switch (index) {
            case 0:
                rg.check(R.id.wdr_00);
                break;
            case 1:
                rg.check(R.id.wdr_01);
                break;
            default:
                rg.check(R.id.wdr_00);
                break;
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int option = 0;
                switch (checkedId) {
                    case R.id.wdr_01:
                        option = 1;
                        break;
                    default:
                        option = 0;
                        break;
                }
                if (optionListener != null) {
                    optionListener.onOptionSelected(option);
                }
            }
        });
    }
    /**
     * Uses the same layout, ids and mapping as setupWdr, so TYPE_WDR and TYPE_WDR_SECOND differ
     * only in the type code that selects them.
     */
    public void setupWdrSecond(int index, final OnOptionSelectedListener optionListener) {
        setContentView(R.layout.custom_dialog_set_wdr);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        findViewById(R.id.ok_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okListener != null) {
                    okListener.onOkClick();
                }
            }
        });

        final RadioGroup rg = findViewById(R.id.wdr_rg);
        switch (index) {
            case 0:
                rg.check(R.id.wdr_00);
                break;
            case 1:
                rg.check(R.id.wdr_01);
                break;
            default:
                rg.check(R.id.wdr_00);
                break;
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int option = 0;
                switch (checkedId) {
                    case R.id.wdr_01:
                        option = 1;
                        break;
                    default:
                        option = 0;
                        break;
                }
                if (optionListener != null) {
                    optionListener.onOptionSelected(option);
                }
            }
        });
    }
    /**
     * Passcode change form. pwd is the current passcode that the first field must match, ssid is
     * the name handed back through onConnect, and cancelable controls whether the back key and
     * outside touches close it.
     */
    public DvrDialog(Context context, final String ssid, final String pwd, boolean cancelable, final OnConnectListener connectListener) {
        // Chains through the themed constructor, which stores context, and then replaces the empty
        // content with add_dvr_dialog.
        this(context, R.style.CustomSelectDialog, ssid);
        setContentView(R.layout.add_dvr_dialog);
        final EditText oldPwd = findViewById(R.id.wifi_pwd_et);
        final EditText newPwd = findViewById(R.id.wifi_new_passcode_et);
        final EditText newPwdAgain = findViewById(R.id.wifi_new_passcode_again_et);
        final Button cancelButton = findViewById(R.id.cancle_bt);
        Button connectButton = findViewById(R.id.connect_device_bt);

        // onCancel is called without a null check before dismissing, so this form needs a non-null
        // connectListener.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectListener.onCancel();
                dismiss();
            }
        });
        // Trimmed fields are checked in a fixed order, and the first failure shows one toast and
        // stops. For example, with a 10-character pwd typed exactly, a new 9-character passcode
        // that differs from it and the same value typed again, every check passes, and onConnect
        // receives ssid and the new passcode.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPasscode = oldPwd.getText().toString().trim();
                String newPasscode = newPwd.getText().toString().trim();
                String newPasscodeAgain = newPwdAgain.getText().toString().trim();
                Log.i(TAG, "onClick: passcode change submitted");
                // Each toast leaves the dialog open, so the user can correct the field and submit
                // again.
                if (TextUtils.isEmpty(oldPasscode)) {
                    ToastUtils.show(context, context.getString(R.string.xhf_exist_passcode), Toast.LENGTH_SHORT);
                } else {
                    // The old passcode must be at least 8 characters and equal pwd. If pwd is
                    // shorter than 8 characters this test can never pass, and every submit shows
                    // the existing-passcode error.
                    if (oldPasscode.length() >= 8 && oldPasscode.equals(pwd)) {
                        if (TextUtils.isEmpty(newPasscode)) {
                            ToastUtils.show(context, context.getString(R.string.xhf_new_passcode), Toast.LENGTH_SHORT);
                        } else {
                            if (newPasscode.length() < 8) {
                                ToastUtils.show(context, context.getString(R.string.xhf_passcode_length), Toast.LENGTH_SHORT);
                            } else {
                                // A new passcode equal to the old one is refused, so onConnect
                                // only ever receives a changed passcode.
                                if (newPasscode.equals(oldPasscode)) {
                                    ToastUtils.show(context, context.getString(R.string.xhf_passcode_and_new_pwd_same), Toast.LENGTH_SHORT);
                                } else {
                                    if (newPasscodeAgain.isEmpty()) {
                                        ToastUtils.show(context, context.getString(R.string.xhf_new_passcode), Toast.LENGTH_SHORT);
                                    } else {
                                        if (newPasscodeAgain.length() < 8) {
                                            ToastUtils.show(context, context.getString(R.string.xhf_passcode_length), Toast.LENGTH_SHORT);
                                        } else {
                                            // The retyped value must match exactly after trimming;
                                            // a difference in case counts as a mismatch.
                                            if (!newPasscode.equals(newPasscodeAgain)) {
                                                ToastUtils.show(context, context.getString(R.string.xhf_new_again_passcode_error), Toast.LENGTH_SHORT);
                                            } else {
                                                // Every earlier condition already holds here, so
                                                // only the connectListener null test can still stop
                                                // it; with a null listener the click does nothing
                                                // and the dialog stays open. dismiss runs after
                                                // onConnect returns.
                                                if (oldPasscode.equals(pwd) && newPasscode.equals(newPasscodeAgain) && connectListener != null) {
                                                    connectListener.onConnect(ssid, newPasscodeAgain);
                                                    dismiss();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        ToastUtils.show(context, context.getString(R.string.xhf_exist_passcode_error), Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        // Applied after the layout and listeners are set. With false, the cancel button, a
        // successful submit and focus loss are the remaining ways to close the form.
        setCancelable(cancelable);

    }

    /**
     * WiFi name form: only the connect button is wired, and it accepts a name of 1 to 10
     * characters.
     */
    public DvrDialog(Context context, boolean cancelable, final OnConnectListener connectListener) {
        this(context, R.style.CustomSelectDialog);
        setContentView(R.layout.add_dvr_wifi_name_dialog);
        final EditText wifiNameEt = findViewById(R.id.wifi_name_et);
        Button connectButton = findViewById(R.id.connect_device_bt);

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is not trimmed, so spaces count toward the length limit, and a name
                // made only of spaces passes the empty check.
                String wifiName = wifiNameEt.getText().toString();
                if(TextUtils.isEmpty(wifiName)){
                    ToastUtils.show(context, context.getString(R.string.xhf_wifi_name_is_null), Toast.LENGTH_SHORT);
                }else {
                    // The length is counted in UTF-16 chars: a 10-character name is accepted and
                    // an 11-character one gets the length toast.
                    if (wifiName.length()>10) {
                        ToastUtils.show(context, context.getString(R.string.xhf_wifi_name_length_error), Toast.LENGTH_SHORT);
                    } else {
                        if (connectListener != null) {
                            // The password argument is a fixed literal, so this form lets the user
                            // choose only the name. The dialog dismisses only when a listener is
                            // present.
                            connectListener.onConnect(wifiName, "12345678");
                            dismiss();
                        }
                    }
                }
            }
        });
        // No cancel button is bound here, so with cancelable false the form closes only after a
        // successful submit, by code, or on focus loss.
        setCancelable(cancelable);

    }

    /**
     * Needs a current layout holding wifi_ssid_tv and pwd_error_tv; findViewById returns null
     * otherwise and the calls throw.
     */
    public void setSsid(String ssid, boolean isError) {
        this.ssid = ssid;
        ((TextView) findViewById(R.id.wifi_ssid_tv)).setText(this.ssid);
        // INVISIBLE rather than GONE keeps the error line's space, so showing or hiding it does
        // not shift the rest of the layout.
        if (isError) {
            findViewById(R.id.pwd_error_tv).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.pwd_error_tv).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Unlike setTitle, this does nothing when the current layout has no message_title view.
     */
    public void setMessage(String message) {
        TextView tv = findViewById(R.id.message_title);
        if (tv != null) {
            tv.setText(message);
        }
    }

    // The dialog closes itself as soon as its window loses focus
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Gaining focus changes nothing. This also applies to dialogs made non-cancelable, such as
        // showNoClickLoad, so they close as soon as another window takes focus.
        if (!hasFocus) {
            dismiss();
        }
    }


}
