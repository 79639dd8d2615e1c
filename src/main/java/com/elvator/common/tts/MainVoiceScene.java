/*
 * Lists six voice scenes, each constant passing a string resource id from R to the constructor.
 */
package com.elvator.common.tts;

import com.elvator.common.R;

public enum MainVoiceScene {

	/** 全屏朗读 */
	FullScreenRead(R.string.full_text_reading),
	/** 超级编辑 */
	DMEditer(R.string.super_edit),
	/** 文本编辑 */
	EditText(R.string.text_edit),
	/** 通话场景 */
	InCall(R.string.communication_scena),
	/** 网页朗读 */
	Web(R.string.page_reading),
	/** 应用场景 */
	App(R.string.scenario);

	MainVoiceScene(int i) {
	}
}
