/*
 * Supplies the row views for the account list: each row shows one account's name, ID and operation
 * authority, plus an admin checkbox and edit and delete buttons. Button clicks go through the
 * shared UserAccountManager and then ask the hosting MainActivity to switch fragments. Deleting an
 * account or clearing its admin flag is first checked by the manager, which posts its own alert
 * message when it refuses. The list's owner can also call isButtonsVisible and showButtons on a
 * row to slide that row's button panel in or out while fading it. The authentication mode is read
 * once from MainActivity at construction and shared by every row's listeners.
 */
package jp.dradania.ht.accounteditor;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.dradania.ht.activeauthenticateuser.UserAccountInfo;

/**
 * ユーザーアカウント一覧用のListAdapter<br>
 * <br>
 */
public class UserAccountListAdapter extends ArrayAdapter<UserAccountInfo> {

	/**
	 * Must be a MainActivity, because the constructor and the click listeners cast it.
	 */
	private Context mContext;
	private LayoutInflater mInflater;
	/** ユーザーアカウントID保持用のタグの名前 */
	public static final String USER_ID_TAG = "USR_ID";

	/**
	 * Holds the same reference that is passed to the ArrayAdapter superclass; getView reads rows
	 * through getItem, not through this field.
	 */
	public List<UserAccountInfo> userAccountList;
	public UserAccountManager userAccountManager;

	/**
	 * These view fields are overwritten on every getView call and only point at the most recently
	 * bound row; the listeners capture the row's info object, not these fields.
	 */
	private Button buttonAccountEdit;
	private Button buttonAccountDelete;

	private TextView userName;
	private TextView userID;
	private TextView operationAuthority;
	private CheckBox checkBoxAdminFlag;

	/** ボタン表示されていないリストを表示している場合のTextViewの幅 */
	private static final int TEXTVIEW_LENGTH_VERTICAL = 800;
	/**
	 * Horizontal travel in pixels used by showButtons when the screen is in portrait; the 800
	 * constant is used in landscape.
	 */
	private static final int TEXTVIEW_LENGTH_HORIZONTAL = 480;

	/**
	 * The row layout, which is inflated only when the list offers no convertView to reuse.
	 */
	private int getItemLayout(){
		return R.layout.user;
	}

	/** アニメーションの持続時間 */
	private static final int MOTION_USE_TIME = 800;

	/** 認証モード */
	private int nAuthMode = 3;

	/**
	 * コンストラクタ<br>
	 * <br>
	 * @param context			このリストを保持しているActivityのContext
	 * @param userAccountList	ユーザーアカウントリスト
	 * @param userAccountManager	ユーザーアカウント編集クラス
	 */
	public UserAccountListAdapter(Context context, List<UserAccountInfo> userAccountList, UserAccountManager userAccountManager){
		// Resource id 0 is passed because getView inflates its own layout and never relies on
		// ArrayAdapter's default row creation.
		super(context, 0, userAccountList);
		this.mContext = context;
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.userAccountList = userAccountList;
		this.userAccountManager = userAccountManager;

		// Overrides the field's default of 3. A context that is not a MainActivity fails here with
		// a ClassCastException.
		nAuthMode = ((MainActivity)mContext).getAuthenticateMode();
	}

	/**
	 * リストアイテムを生成して返す。()<br>
	 * <br>
	 * @param position		リスト全体のインデックス番号
	 * @param convertView	（再利用が可能であれば）流用されるView
	 * @param parent		このViewが追加される親View
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view == null){
			// A reused convertView skips inflation, so everything below (texts, check state and
			// listeners) is bound again and the recycled row does not show the previous account's
			// values.
			view = mInflater.inflate(getItemLayout(), null, false);
		}

		// If the item is null, the view is returned as it is, with whatever content it already
		// has.
		final UserAccountInfo info = getItem(position);

		if(info!=null){
			buttonAccountEdit = (Button) view.findViewById(R.id.buttonAccountEdit);
			buttonAccountEdit.setOnClickListener(
				new View.OnClickListener() {
				  @Override
				  public void onClick(View v) {
					  // The manager looks up the list's own entry by user ID; the fragment change
					  // is requested whatever that lookup returns.
					  userAccountManager.selectEditingUser(info);
					  ((MainActivity) mContext).onFragmentChangeRequest(MainActivity.FRAGMENT_USERNAME);
				  }
			    });

			buttonAccountDelete = (Button) view.findViewById(R.id.buttonAccountDelete);
			buttonAccountDelete.setOnClickListener(
				new View.OnClickListener() {
				  @Override
				  public void onClick(View v) {
					  // The account-count check runs first, and && short-circuits, so when only
					  // one account is left just the no-account alert is posted. Either refusal
					  // posts its own SETTING_FINISH message and leaves the selection unchanged.
					  if(userAccountManager.enableRemoveAccount(info) && userAccountManager.enableRemoveSystemAuthority(info, nAuthMode)){
						  userAccountManager.selectEditingUser(info);
						  ((MainActivity) mContext).onFragmentChangeRequest(MainActivity.FRAGMENT_DELETE);
					  }
				  }
			    });

			userName = (TextView)view.findViewById(R.id.userName);
			userName.setText(info.getUserName());	// ユーザー名

			userID = (TextView)view.findViewById(R.id.userID);
			userID.setText(info.getUserID());	// ユーザーID

			operationAuthority = (TextView)view.findViewById(R.id.operationAuthority);
			operationAuthority.setText(info.getOperationAuthority());	// 操作権限

			checkBoxAdminFlag = (CheckBox)view.findViewById(R.id.checkBoxAdminFlag);
			// Only the exact string "1" marks an administrator; null or any other value shows the
			// box unchecked.
			boolean checked = (null != info.getEnableSettingFlag() && info.getEnableSettingFlag().equals("1"));
			checkBoxAdminFlag.setChecked(checked);
			checkBoxAdminFlag.setOnClickListener(
				new View.OnClickListener() {
				  @Override
				  public void onClick(View v) {

					CheckBox checkBox = (CheckBox)v;

					// By the time onClick runs, the checkbox has already toggled, so isChecked is
					// the new state the user asked for.
					String flag = (checkBox.isChecked()) ? "1" : "0";

					// Only unchecking is guarded. For example, with two accounts where only this
					// one has the flag "1", unchecking finds no other admin: the manager posts an
					// alert, the box is re-checked, and info stays unchanged.
					if(flag.equals("0") && !userAccountManager.enableRemoveSystemAuthority(info, nAuthMode)){
						checkBox.setChecked(true);
					}else{
						// info is the list's own object, so this changes it in place.
						// updateEditUserToList re-stores it by ID, and the raised flag later lets
						// updateAccounts post MSG_UPDATE_ACCOUNTS.
						info.setEnableSettingFlag(flag); // システム管理権限フラグ
						userAccountManager.updateEditUserToList(info);
						userAccountManager.setIsChangedFlag();
					}
				  }
			    });

			// ログイン中のユーザーがシステムユーザーでない場合（認証モード3を除く）ボタンを無効化する
			if(!userAccountManager.isCurrentSystemUser() && userAccountManager.getCurrentUser() != null  && nAuthMode != 3){
				buttonAccountEdit.setEnabled(false);
				buttonAccountDelete.setEnabled(false);
				checkBoxAdminFlag.setEnabled(false);
			}


		}

		return view;
	}

	/**
	 * ボタンが指定の位置で既に表示されているかを判別するメソッド<br>
	 * <br>
	 * @param parent	選択されたView
	 * @param position	選択されたViewのポジション
	 * @param id		選択されたViewのID
	 * @return　true 	現在ボタンが表示されている<br>
	 * 			false	現在ボタンが表示されていない<br>
	 */
	public boolean isButtonsVisible(View parent, int position, long id){
		// The row view passed as parent must contain linearLayout3, the button panel; position and
		// id do not affect the result.
		LinearLayout buttons = (LinearLayout)parent.findViewById(R.id.linearLayout3);
		return buttons.getVisibility() == View.VISIBLE;
	}

	/**
	 * ボタンを表示/非表示を切り替え、アニメーションを設定<br>
	 * <br>
	 * @param parent	選択されたView
	 * @param position	選択されたViewのポジション
	 * @param id		選択されたViewのID
	 * @param isShown	ボタン表示フラグ
	 */
	public void showButtons(View parent, int position, long id, boolean isShown){

		LinearLayout buttons = (LinearLayout)parent.findViewById(R.id.linearLayout3);
		float viewLength = 0.0f;

		// If the orientation is neither landscape nor portrait, viewLength stays 0, so the panel
		// only fades without sliding.
		if( mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ){
			viewLength = TEXTVIEW_LENGTH_VERTICAL;
		}else if( mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ){
			viewLength = TEXTVIEW_LENGTH_HORIZONTAL;
		}

		// Showing starts the panel offset by viewLength pixels and moves it to 0 while alpha goes
		// from 0 to 1. In landscape, for example, it slides from x+800 back to its place.
		if(isShown){
			// 吹き出しを表示する場合の設定
			buttons.setAnimation(getAnimationSet(viewLength, 0.0f,
					0.0f, 1.0f));
			buttons.setVisibility(View.VISIBLE);
		}else{
			// 吹き出しを非表示にする場合の設定
			buttons.setAnimation(getAnimationSet(0.0f, viewLength,
					1.0f, 0.0f));
			// INVISIBLE keeps the panel's layout space, so the row height does not change when the
			// buttons are hidden.
			buttons.setVisibility(View.INVISIBLE);
		}


	}

    /** アニメーションのセットを取得する<br>
    * <br>
    * @param  startX		TranslateAnimation開始X(引数指定)
    * @param  endX			TranslateAnimation終了X(引数指定)
    * @param  beginAlpha	AlphaAnimation開始X(引数指定)
    * @param  endAlpha		AlphaAnimation終了X(引数指定)
    * @return AnimationSet	アニメーションセット
    */
    private AnimationSet getAnimationSet(float startX, float endX,
    										float beginAlpha, float endAlpha){

    	// アニメーションのセットを作成
    	AnimationSet animationSet = new AnimationSet(true);

    	// TranslateAnimationを設定
		TranslateAnimation translateAnimation = new TranslateAnimation(startX,endX,0.0f,0.0f);

		// AlphaAnimationを設定
		AlphaAnimation alphaAnimation = new AlphaAnimation(beginAlpha, endAlpha);

		// アニメーションセットに２つのアニメーションを追加
		animationSet.addAnimation(translateAnimation);
		// Both animations run at the same time, and the duration set on the AnimationSet applies
		// to each of them, so both last MOTION_USE_TIME ms.
		animationSet.addAnimation(alphaAnimation);

		// アニメーションセットの持続時間を設定
		animationSet.setDuration(MOTION_USE_TIME);

		return animationSet;
    }

    /**
     * レイアウトにLayoutTransitionを設定し、指定の遷移種別にアニメーションを割り当てるメソッド<br>
     * <br>
     * @param base			LayoutTransitionを設定するレイアウト
     * @param beginX		translationX開始値
     * @param endX			translationX終了値
     * @param beginAlpha	alpha開始値
     * @param endAlpha		alpha終了値
     * @param appearing		アニメーションを割り当てる遷移種別
     * @param disappearing	未使用
     */
    private void updateTransitionerTextView(LinearLayout base, float beginX, float endX, float beginAlpha, float endAlpha, int appearing, int disappearing){

        // LayoutTransitionObjectを設定
        LayoutTransition transitioner = new LayoutTransition();		// Create the transitioner

        // 各遷移種別の持続時間を設定
        transitioner.setDuration(LayoutTransition.CHANGE_APPEARING, MOTION_USE_TIME);
        // Durations are set for all four transition types, but only the type passed as appearing
        // gets the custom move-and-fade animator below.
        transitioner.setDuration(LayoutTransition.APPEARING, MOTION_USE_TIME);
        transitioner.setDuration(LayoutTransition.CHANGE_DISAPPEARING, MOTION_USE_TIME);
        transitioner.setDuration(LayoutTransition.DISAPPEARING, MOTION_USE_TIME);


        // The transition is attached before its animator is set. This still works because the
        // layout holds this same LayoutTransition object.
        base.setLayoutTransition(transitioner);		// Associate the transitioner with the ViewGroup

        // アニメーションを設定
        transitioner.setAnimator(appearing,
        		ObjectAnimator.ofPropertyValuesHolder(base,
        				PropertyValuesHolder.ofFloat("translationX", beginX, endX),
        				PropertyValuesHolder.ofFloat("alpha", beginAlpha, endAlpha)));
    }

}
