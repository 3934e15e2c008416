/*
 * Lists every command the reader can be asked to perform, each with two string resource ids and a
 * hidden flag. The first id names the command's group heading and the second names its own label.
 * valueOfString turns a stored or typed name back into a constant and falls back to NoOp rather
 * than failing. So renaming a constant quietly turns any saved text that uses the old name into
 * NoOp.
 */
package com.cyvevo.bookviewer;

public enum Cmd {
	/**
	 * NoOp is what valueOfString returns for null, empty or unknown names, so it has to stay
	 * declared.
	 */
	NoOp(R.string.cmdgroup_Misc, R.string.cmd_miscNoOp),
	SaveState(R.string.cmdgroup_Misc, R.string.cmd_miscSaveState),
	SyncWithCloud(R.string.cmdgroup_Misc, R.string.cmd_miscSyncWithCloud),
	OpenBookshelf(R.string.cmdgroup_Misc, R.string.cmd_miscOpenBookshelf),
	/**
	 * A third argument of true marks the entry hidden; in this group that covers OpenReadRate,
	 * OpenStore, both Dialog entries and all six CropTarget entries.
	 */
	OpenReadRate(R.string.cmdgroup_Misc, R.string.cmd_miscOpenReadRate, true),
	OpenStore(R.string.cmdgroup_Misc, R.string.cmd_miscOpenStore, true),
	ShowHelp(R.string.cmdgroup_Misc, R.string.cmd_miscShowHelp),
	ShowAbout(R.string.cmdgroup_Misc, R.string.cmd_miscShowAbout),
	DialogDone(R.string.cmdgroup_Misc, R.string.cmd_miscDialogDone, true),
	DialogAbort(R.string.cmdgroup_Misc, R.string.cmd_miscDialogAbort, true),
	CropTargetWholeDoc(R.string.cmdgroup_Misc, R.string.cmd_miscCropTargetWholeDoc, true),
	CropTargetInterlaced(R.string.cmdgroup_Misc, R.string.cmd_miscCropTargetInterlaced, true),
	CropTargetCurrPage(R.string.cmdgroup_Misc, R.string.cmd_miscCropTargetCurrPage, true),
	CropTargetAuto(R.string.cmdgroup_Misc, R.string.cmd_miscCropTargetAuto, true),
	CropTargetReset(R.string.cmdgroup_Misc, R.string.cmd_miscCropTargetReset, true),
	CropTargetNone(R.string.cmdgroup_Misc, R.string.cmd_miscCropTargetNone, true),
	ScreenShot(R.string.cmdgroup_Misc, R.string.cmd_miscScreenShot),

	/**
	 * These commands keep their cmd_misc label resources while carrying the XGUI group; EditXGUI,
	 * EditThemes and OpenOnReaderFlex are hidden.
	 */
	ShowToolbars(R.string.cmdgroup_XGUI, R.string.cmd_miscShowToolbars),
	ShowDashbar(R.string.cmdgroup_XGUI, R.string.cmd_miscShowDashbar),
	ShowDiskbar(R.string.cmdgroup_XGUI, R.string.cmd_miscShowDiskbar),
	ShowAllBars(R.string.cmdgroup_XGUI, R.string.cmd_miscShowAllBars),
	ShowCropEditor(R.string.cmdgroup_XGUI, R.string.cmd_miscShowCropEditor),
	ShowColumns(R.string.cmdgroup_XGUI, R.string.cmd_miscDisplayColumns),
	EditXGUI(R.string.cmdgroup_XGUI, R.string.cmd_miscEditXGUI, true),
	EditThemes(R.string.cmdgroup_XGUI, R.string.cmd_miscEditThemes, true),
	DisplayUsingCover(R.string.cmdgroup_XGUI, R.string.cmd_miscDisplayUsingCover),
	OpenOnReaderFlex(R.string.cmdgroup_XGUI, R.string.cmd_miscOpenOnReaderFlex, true),

	DocOpen(R.string.cmdgroup_Document, R.string.cmd_DocOpen),
	DocClose(R.string.cmdgroup_Document, R.string.cmd_DocClose),
	DocBrowse(R.string.cmdgroup_Document, R.string.cmd_DocBrowse),
	
	/**
	 * The Screen pair is what CoverMonitor maps the cover app's page-turn broadcasts to.
	 */
	GoDocBegin(R.string.cmdgroup_Navigate, R.string.cmd_GoDocBegin),
	GoScrollUp(R.string.cmdgroup_Navigate, R.string.cmd_GoScrollUp),
	GoPageUp(R.string.cmdgroup_Navigate, R.string.cmd_GoPageUp),
	GoScreenUp(R.string.cmdgroup_Navigate, R.string.cmd_GoScreenUp),
	GoScreenDn(R.string.cmdgroup_Navigate, R.string.cmd_GoScreenDn),
	GoPageDn(R.string.cmdgroup_Navigate, R.string.cmd_GoPageDn),
	GoScrollDn(R.string.cmdgroup_Navigate, R.string.cmd_GoScrollDn),
	GoDocEnd(R.string.cmdgroup_Navigate, R.string.cmd_GoDocEnd),
	NavBack(R.string.cmdgroup_Navigate, R.string.cmd_NavBack),
	/**
	 * The Stealth variants reuse the NavBack and NavForward labels, so they differ from those only
	 * by constant name and by the hidden flag.
	 */
	NavBackStealth(R.string.cmdgroup_Navigate, R.string.cmd_NavBack, true),
	NavForward(R.string.cmdgroup_Navigate, R.string.cmd_NavForward),
	NavForwardStealth(R.string.cmdgroup_Navigate, R.string.cmd_NavForward, true),

	ShowBookInfo(R.string.cmdgroup_Bookmarks, R.string.cmd_ShowBookInfo),
	ShowTOC(R.string.cmdgroup_Bookmarks, R.string.cmd_ShowTOC),
	ShowNotes(R.string.cmdgroup_Bookmarks, R.string.cmd_ShowNotes),
	ShowBookmarks(R.string.cmdgroup_Bookmarks, R.string.cmd_ShowBookmarks),
	BookmarkOn(R.string.cmdgroup_Bookmarks, R.string.cmd_BookmarkOn),
	BookmarkOff(R.string.cmdgroup_Bookmarks, R.string.cmd_BookmarkOff),
	BookmarkToggle(R.string.cmdgroup_Bookmarks, R.string.cmd_BookmarkToggle),
	
	/**
	 * Only TTSInitialize and TTSShutdown are hidden within the TTS group.
	 */
	TTSInitialize(R.string.cmdgroup_TTS, R.string.cmd_TTSInitialize, true),
	TTSPlay(R.string.cmdgroup_TTS, R.string.cmd_TTSPlay),
	/**
	 * TTSPlayTo shares the cmd_TTSPlay label with TTSPlay, so both show the same text and are told
	 * apart only by name.
	 */
	TTSPlayTo(R.string.cmdgroup_TTS, R.string.cmd_TTSPlay),
	TTSPause(R.string.cmdgroup_TTS, R.string.cmd_TTSPause),
	TTSResume(R.string.cmdgroup_TTS, R.string.cmd_TTSResume),
	TTSStop(R.string.cmdgroup_TTS, R.string.cmd_TTSStop),
	TTSShutdown(R.string.cmdgroup_TTS, R.string.cmd_TTSShutdown, true),
	TTSSystemSettings(R.string.cmdgroup_TTS, R.string.cmd_TTSSystemSettings),
	TTSScanEngines(R.string.cmdgroup_TTS, R.string.cmd_TTSScanEngines),
	
	ConfigApplication(R.string.cmdgroup_Config, R.string.cmd_ConfigApplication),
	ConfigAreas(R.string.cmdgroup_Config, R.string.cmd_ConfigAreas),
	ConfigGestures(R.string.cmdgroup_Config, R.string.cmd_ConfigGestures),
	
	/**
	 * Display switches come in On, Off and Toggle triples, and the backlight adds System, Brighter
	 * and Darker steps.
	 */
	RotationLockOn(R.string.cmdgroup_Display, R.string.cmd_RotationLockOn),
	RotationLockOff(R.string.cmdgroup_Display, R.string.cmd_RotationLockOff),
	RotationLockToggle(R.string.cmdgroup_Display, R.string.cmd_RotationLockToggle),
	BacklightLockOn(R.string.cmdgroup_Display, R.string.cmd_BacklightLockOn),
	BacklightLockOff(R.string.cmdgroup_Display, R.string.cmd_BacklightLockOff),
	BacklightLockToggle(R.string.cmdgroup_Display, R.string.cmd_BacklightLockToggle),
	BacklightSystem(R.string.cmdgroup_Display, R.string.cmd_BacklightSystem),
	BacklightBrighter(R.string.cmdgroup_Display, R.string.cmd_BacklightBrighter),
	BacklightDarker(R.string.cmdgroup_Display, R.string.cmd_BacklightDarker),
	BorderCropOn(R.string.cmdgroup_Display, R.string.cmd_BorderCropOn),
	BorderCropOff(R.string.cmdgroup_Display, R.string.cmd_BorderCropOff),
	BorderCropToggle(R.string.cmdgroup_Display, R.string.cmd_BorderCropToggle),
	CutInTwineOn(R.string.cmdgroup_Display, R.string.cmd_CutInTwineOn),
	CutInTwineOff(R.string.cmdgroup_Display, R.string.cmd_CutInTwineOff),
	CutInTwineToggle(R.string.cmdgroup_Display, R.string.cmd_CutInTwineToggle),
	FullscreenOn(R.string.cmdgroup_Display, R.string.cmd_FullscreenOn),
	FullscreenOff(R.string.cmdgroup_Display, R.string.cmd_FullscreenOff),
	FullscreenToggle(R.string.cmdgroup_Display, R.string.cmd_FullscreenToggle),
	ImmersiveOn(R.string.cmdgroup_Display, R.string.cmd_ImmersiveOn),
	ImmersiveOff(R.string.cmdgroup_Display, R.string.cmd_ImmersiveOff),
	ImmersiveToggle(R.string.cmdgroup_Display, R.string.cmd_ImmersiveToggle),

	/**
	 * Touchless input has no Once variant, unlike the four input groups that follow, which each
	 * put Once between Off and Toggle.
	 */
	InputTouchlessOn(R.string.cmdgroup_InputTouchscreen, R.string.cmd_InputTouchless_inputOn),
	InputTouchlessOff(R.string.cmdgroup_InputTouchscreen, R.string.cmd_InputTouchless_inputOff),
	InputTouchlessToggle(R.string.cmdgroup_InputTouchscreen, R.string.cmd_InputTouchless_inputToggle),
	
	InputGesturingOn(R.string.cmdgroup_InputGesturing, R.string.cmd_InputGesturing_inputOn),
	InputGesturingOff(R.string.cmdgroup_InputGesturing, R.string.cmd_InputGesturing_inputOff),
	InputGesturingOnce(R.string.cmdgroup_InputGesturing, R.string.cmd_InputGesturing_inputOnce),
	InputGesturingToggle(R.string.cmdgroup_InputGesturing, R.string.cmd_InputGesturing_inputToggle),
	
	InputScalingOn(R.string.cmdgroup_InputScaling, R.string.cmd_InputScaling_inputOn),
	InputScalingOff(R.string.cmdgroup_InputScaling, R.string.cmd_InputScaling_inputOff),
	InputScalingOnce(R.string.cmdgroup_InputScaling, R.string.cmd_InputScaling_inputOnce),
	InputScalingToggle(R.string.cmdgroup_InputScaling, R.string.cmd_InputScaling_inputToggle),
	
	InputScrollingOn(R.string.cmdgroup_InputScrolling, R.string.cmd_InputScrolling_inputOn),
	InputScrollingOff(R.string.cmdgroup_InputScrolling, R.string.cmd_InputScrolling_inputOff),
	InputScrollingOnce(R.string.cmdgroup_InputScrolling, R.string.cmd_InputScrolling_inputOnce),
	InputScrollingToggle(R.string.cmdgroup_InputScrolling, R.string.cmd_InputScrolling_inputToggle),
	
	InputSelectingOn(R.string.cmdgroup_InputSelecting, R.string.cmd_InputSelecting_inputOn),
	InputSelectingOff(R.string.cmdgroup_InputSelecting, R.string.cmd_InputSelecting_inputOff),
	InputSelectingOnce(R.string.cmdgroup_InputSelecting, R.string.cmd_InputSelecting_inputOnce),
	InputSelectingToggle(R.string.cmdgroup_InputSelecting, R.string.cmd_InputSelecting_inputToggle),

	/**
	 * AutoScroll has no Once; it adds Faster and Slower speed steps instead.
	 */
	AutoScrollOn(R.string.cmdgroup_AutoScroll, R.string.cmd_AutoScroll_inputOn),
	AutoScrollOff(R.string.cmdgroup_AutoScroll, R.string.cmd_AutoScroll_inputOff),
	AutoScrollToggle(R.string.cmdgroup_AutoScroll, R.string.cmd_AutoScroll_inputToggle),
	AutoScrollFaster(R.string.cmdgroup_AutoScroll, R.string.cmd_AutoScroll_inputFaster),
	AutoScrollSlower(R.string.cmdgroup_AutoScroll, R.string.cmd_AutoScroll_inputSlower),
	
	ColorPresetDay(R.string.cmdgroup_ColorPreset, R.string.cmd_colorsDay),
	ColorPresetNight(R.string.cmdgroup_ColorPreset, R.string.cmd_colorsNight),
	ColorPresetPaper(R.string.cmdgroup_ColorPreset, R.string.cmd_colorsPaper),
	ColorPresetUser(R.string.cmdgroup_ColorPreset, R.string.cmd_colorsUser),
	ColorPresetInvert(R.string.cmdgroup_ColorPreset, R.string.cmd_colorsInvert),
	
	FontStyleSerif(R.string.cmdgroup_FontStyle, R.string.cmd_fontSerif),
	FontStyleSans(R.string.cmdgroup_FontStyle, R.string.cmd_fontSans),
	FontStyleToggle(R.string.cmdgroup_FontStyle, R.string.cmd_fontStyleToggle),
	FontSerifToggle(R.string.cmdgroup_FontStyle, R.string.cmd_fontSerifToggle),
	
	/**
	 * The Dscale, Dmode, DzoomAuto and PDFReflow entries all share the DisplayMode group resource,
	 * so grouping by group_res_id puts them together.
	 */
	DscaleFitWidth(R.string.cmdgroup_DisplayMode, R.string.cmd_dscaleFitWidth),
	DscaleFitHeight(R.string.cmdgroup_DisplayMode, R.string.cmd_dscaleFitHeight),
	DscaleFitScreen(R.string.cmdgroup_DisplayMode, R.string.cmd_dscaleFitScreen),
	DscaleOrigScale(R.string.cmdgroup_DisplayMode, R.string.cmd_dscaleOrigScale),
	
	DmodeScreen(R.string.cmdgroup_DisplayMode, R.string.cmd_dmodeScreen),
	DmodeBook(R.string.cmdgroup_DisplayMode, R.string.cmd_dmodeBook),
	DmodeScroll(R.string.cmdgroup_DisplayMode, R.string.cmd_dmodeScroll),
	DmodeScrollAuto(R.string.cmdgroup_DisplayMode, R.string.cmd_dmodeScrollAuto),
	DzoomAuto(R.string.cmdgroup_DisplayMode, R.string.cmd_dzoomAuto),
	
	PDFReflowOn(R.string.cmdgroup_DisplayMode, R.string.cmd_pdfReflowOn),
	PDFReflowOff(R.string.cmdgroup_DisplayMode, R.string.cmd_pdfReflowOff),
	PDFReflowToggle(R.string.cmdgroup_DisplayMode, R.string.cmd_pdfReflowToggle),

	
	/**
	 * The dialog openers form their own group, and none of them is hidden.
	 */
	DlgSearch(R.string.cmdgroup_Dialogs, R.string.cmd_dialogSearch),
	DlgEditMarks(R.string.cmdgroup_Dialogs, R.string.cmd_dialogEditMarks),
	DlgDisplayModes(R.string.cmdgroup_Dialogs, R.string.cmd_dialogDisplayModes),
	DlgSelectFont(R.string.cmdgroup_Dialogs, R.string.cmd_dialogSelectFont),
	DlgTTS(R.string.cmdgroup_Dialogs, R.string.cmd_dialogTTS),
	DlgTOC(R.string.cmdgroup_Dialogs, R.string.cmd_dialogTOC),
	/**
	 * New constants go before this semicolon and must reference R.string ids that exist, because R
	 * fields are resolved at compile time.
	 */
	;
	
	
	/**
	 * String resource id of the heading shared by every command in the same group.
	 */
	public final int group_res_id; 
	/**
	 * String resource id of the command's own label; it is not unique, as the Stealth entries and
	 * TTSPlayTo show.
	 */
	public final int cmd_res_id; 
	/**
	 * True only for constants declared with a third argument of true; the two-argument constructor
	 * always sets false.
	 */
	public final boolean hidden;
	
/**
 * Built once because each values() call returns a fresh copy of the array; writing into this
 * shared array would change the scan order that valueOfString and every other reader sees.
 */
public static final Cmd[] VALUES = values(); 
	
	private Cmd(int group_res_id, int cmd_res_id, boolean hiddenCommand) {
		this.group_res_id = group_res_id;
		this.cmd_res_id = cmd_res_id;
		hidden = hiddenCommand;
	}
	private Cmd(int group_res_id, int cmd_res_id) {
		this.group_res_id = group_res_id;
		this.cmd_res_id = cmd_res_id;
		this.hidden = false;
	}
	
	/**
	 * Compares the string with each constant's name, ignoring case, in declaration order. For
	 * example "gopagedn" yields GoPageDn, while "Go Page Dn" or "Foo" yields NoOp. No two names
	 * differ only by case, so at most one constant can match.
	 */
	public static Cmd valueOfString(String string) {
		// Null and empty input return NoOp before the scan, so neither one reaches
		// equalsIgnoreCase.
		if (string == null || string.length() == 0){
			return NoOp;
		} else {
			for (Cmd action : VALUES) {
          if(action.name().equalsIgnoreCase(string)){
          	return action;
          }
			}
			// Unlike Enum.valueOf, an unknown name gives NoOp rather than an exception, so a
			// caller can't tell an unknown name from a stored NoOp.
			return NoOp;
		}
	}
}
