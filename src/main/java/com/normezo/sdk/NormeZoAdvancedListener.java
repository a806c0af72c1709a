/*
 * Declares a callback that receives an event type and a Bundle of extra data, along with three
 * enums that map integer ids to constants: event results, event types (channels) and sub results.
 * Each enum's getById walks its constants in an if-else chain. For an id it does not know, it
 * returns a fixed default constant rather than null. The event type enum also carries settings for
 * each channel: an app type, a default smart share dialog position, and flags for smart share and
 * two-phase UI. Callers read these settings through package or public getters.
 */
package com.normezo.sdk;

import android.app.Activity;
import android.os.Bundle;

public interface NormeZoAdvancedListener<T extends Activity> {
	public void onNormeZoEvent(NormeZoEventTypes ofType, Bundle additionalData);

	/**
	 * The ids are not contiguous: no constant uses 2, and the two internal results are negative.
	 * So ordinal() cannot be used in place of getId().
	 */
	static enum NormeZoEventResult {
		INTERNAL_MANUAL_HANDLING(-998),

        INTERNAL_ERROR(-999),

		/**No Action**/
		NONE(0),
		POSITIVE(1), POSTPONED(3), ERROR(4),
		FEEDBACK(5),
		DISMISSED_BY_BACK_BUTTON(6),
		CANCELED_BY_DEVELOPER(7),
		DISPLAYED(8);
		
		private int id;

		private NormeZoEventResult(int id) {
			this.id = id;
		}
		int getId() {
			return this.id;

		}
		/**
		 * Any id without a matching branch falls through to NONE. For example, getById(2) returns
		 * NONE. So does getById(0), because NONE is the starting value and is never tested. A new
		 * constant needs its own branch here, or its id will map to NONE.
		 */
		static NormeZoEventResult getById(int id) {
			NormeZoEventResult retVal = NONE;
			if (id == POSITIVE.id) {
				retVal = POSITIVE;
			} else if (id == POSTPONED.id) {
				retVal = POSTPONED;
		} else if (id == ERROR.id) {
			retVal = ERROR;
		} else if (id == FEEDBACK.id) {
			retVal = FEEDBACK;
		} else if (id == DISMISSED_BY_BACK_BUTTON.id) {
			retVal = DISMISSED_BY_BACK_BUTTON;
		} else if (id == CANCELED_BY_DEVELOPER.id) {
			retVal = CANCELED_BY_DEVELOPER;
		} else if (id == INTERNAL_ERROR.id) {
			retVal = INTERNAL_ERROR;
		} else if (id == DISPLAYED.id) {
			retVal = DISPLAYED;
		} else if (id == INTERNAL_MANUAL_HANDLING.id) {
			retVal = INTERNAL_MANUAL_HANDLING;
		}
		return retVal;
	}
	
	/** Whether this result finishes the event **/
	boolean isEventFinishedEventResult(){
		// Returns true for seven results that end an event. NONE, DISPLAYED and
		// INTERNAL_MANUAL_HANDLING reach the default branch and return false.
		boolean isCompletedEvent = false;
		
		switch (this) {
		case POSITIVE:
		case POSTPONED:
		case ERROR:
		case FEEDBACK:
		case CANCELED_BY_DEVELOPER:
		case DISMISSED_BY_BACK_BUTTON:
		case INTERNAL_ERROR:
			isCompletedEvent = true;
			break;
		default:
			break;
		}
		
		return isCompletedEvent;
	}
	/** Whether this result was visible to the user and finishes the event **/
	boolean isUserVisibleAndFinishedEventResult(){
		// This set differs from the one in isEventFinishedEventResult. DISPLAYED counts here,
		// while ERROR, CANCELED_BY_DEVELOPER and INTERNAL_ERROR do not. NONE and
		// INTERNAL_MANUAL_HANDLING return false in both methods.
		boolean isCompletedEvent = false;
		
		switch (this) {
		case POSITIVE:
		case POSTPONED:
		case FEEDBACK:
		case DISMISSED_BY_BACK_BUTTON:
		case DISPLAYED:
			isCompletedEvent = true;
			break;
		default:
			break;
		}
		
		return isCompletedEvent;
	}
	}
	
	/**
	 * The ids are 1 and then 3 through 29, with 2 unused. Each channel's byte argument is its
	 * default smart share dialog position. It is stored as given and returned by
	 * getDefaultSmartShareDialogPosition.
	 */
	static enum NormeZoEventTypes {

		/**
		 * These two channels use the five-argument form. That makes them smart share channels with
		 * no second-phase UI, unlike the channels built with the three-argument form below.
		 */
		APP_RATE_CHANNEL(1,NormeZoGeneralCons.NormeZoAppType.GOOGLE_PLAY,(byte) 4,true,false), 
		FEEDBACK_CHANNEL(3,NormeZoGeneralCons.NormeZoAppType.EMAIL,(byte) 13,true,false),
		
		TWITTER_CHANNEL(4,NormeZoGeneralCons.NormeZoAppType.TWITTER,(byte) 2), 
		FACEBOOK_CHANNEL(5, NormeZoGeneralCons.NormeZoAppType.FACEBOOK, (byte) 1),
		WHATSAPP_CHANNEL(6, NormeZoGeneralCons.NormeZoAppType.WHATSAPP, (byte) 3),
		WECHAT_CHANNEL(7, NormeZoGeneralCons.NormeZoAppType.WECHAT, (byte) 7),
		TANGO_CHANNEL(8, NormeZoGeneralCons.NormeZoAppType.TANGO, (byte) 23),
		KAKAO_CHANNEL(9, NormeZoGeneralCons.NormeZoAppType.KAKAO, (byte) 8),
		VK_CHANNEL(10, NormeZoGeneralCons.NormeZoAppType.VK, (byte) 9),
		KIK_CHANNEL(11, NormeZoGeneralCons.NormeZoAppType.KIK, (byte) 10),
		LINE_CHANNEL(12, NormeZoGeneralCons.NormeZoAppType.LINE, (byte) 11),
		VIBER_CHANNEL(13, NormeZoGeneralCons.NormeZoAppType.VIBER, (byte) 12),
        SMS_CHANNEL(14, NormeZoGeneralCons.NormeZoAppType.SMS, (byte) 6),
        GOOGLE_HANGOUTS_CHANNEL(15, NormeZoGeneralCons.NormeZoAppType.HANGOUTS, (byte) 5),
		GOOGLE_MESSENGER_CHANNEL(16, NormeZoGeneralCons.NormeZoAppType.GOOGLE_MESSENGER, (byte) 28),
		IMO_CHANNEL(17, NormeZoGeneralCons.NormeZoAppType.IMO, (byte) 26),
		GROUPME_CHANNEL(18, NormeZoGeneralCons.NormeZoAppType.GROUPME, (byte) 25),
		INSTAGRAM_CHANNEL(19, NormeZoGeneralCons.NormeZoAppType.INSTAGRAM, (byte) 20),
		LINKEDIN_CHANNEL(20, NormeZoGeneralCons.NormeZoAppType.LINKEDIN, (byte) 22),
		ODNOKLASSNIKI_CHANNEL(21, NormeZoGeneralCons.NormeZoAppType.ODNOKLASSNIKI, (byte) 18),
		PINTEREST_CHANNEL(22, NormeZoGeneralCons.NormeZoAppType.PINTEREST, (byte) 21),
		SKYPE_CHANNEL(23, NormeZoGeneralCons.NormeZoAppType.SKYPE, (byte) 16),
		SNAPCHAT_CHANNEL(24, NormeZoGeneralCons.NormeZoAppType.SNAPCHAT, (byte) 19),
		TELEGRAM_CHANNEL(25, NormeZoGeneralCons.NormeZoAppType.TELEGRAM, (byte) 27),
		TUMBLER_CHANNEL(26, NormeZoGeneralCons.NormeZoAppType.TUMBLER, (byte) 24),
		SLACK_CHANNEL(27, NormeZoGeneralCons.NormeZoAppType.SLACK, (byte) 17),
		
		/**
		 * The one-argument constructor gives these two constants a null app type, position 0, and
		 * false for both flags. Code that calls getAppType on them must therefore handle null.
		 */
		CUSTOM_CHANNEL(28),
		IN_APP_PURCHASE_CHANNEL(29);

		private int id;
		private boolean hasSecondPhaseUI;
		private NormeZoGeneralCons.NormeZoAppType appType;
		private boolean isSmartShareChannel;
		/**
		 * This initializer runs first, but every constructor chains to the five-argument one. That
		 * constructor always overwrites the field.
		 */
		private byte defaultSmartShareDialogPosition = 0;
		
		private NormeZoEventTypes(int id,NormeZoGeneralCons.NormeZoAppType appType,byte defaultSmartShareDialogPosition,boolean isSmartShareChannel,boolean hasSecondPhaseUI){
			this.id = id;
			this.appType = appType;
			this.defaultSmartShareDialogPosition = defaultSmartShareDialogPosition;
			this.hasSecondPhaseUI = hasSecondPhaseUI;
			this.isSmartShareChannel = isSmartShareChannel;
		}
		
		private NormeZoEventTypes(int id) {
			this(id, null, (byte)0, false, false);
		}
		
		/**
		 * The messaging and social channels use this form, which sets both isSmartShareChannel and
		 * hasSecondPhaseUI to true.
		 */
		private NormeZoEventTypes(int id,NormeZoGeneralCons.NormeZoAppType appType,byte defaultSmartShareDialogPosition){
			this(id, appType, defaultSmartShareDialogPosition, true,true);
		}

		public int getId() {
			return this.id;
		}
		
		public NormeZoGeneralCons.NormeZoAppType getAppType(){
			return this.appType;
		}

		public boolean supportsTwoPhaseUI() {
			return hasSecondPhaseUI;
		}

		boolean isSmartShareChannel(){
			return isSmartShareChannel;
		}

		byte getDefaultSmartShareDialogPosition(){
			return this.defaultSmartShareDialogPosition;
		}
		
		/**
		 * An unknown id returns APP_RATE_CHANNEL instead of null. For example, getById(2) and
		 * getById(99) both give APP_RATE_CHANNEL. To tell a real id 1 from a miss, check
		 * isValidType first. The order of the branches does not matter, because all ids are
		 * distinct.
		 */
		public static NormeZoEventTypes getById(int id) {
			NormeZoEventTypes retVal = APP_RATE_CHANNEL;
			if (id == APP_RATE_CHANNEL.id) {
				retVal = APP_RATE_CHANNEL;
			} else if (id == TWITTER_CHANNEL.id) {
				retVal = TWITTER_CHANNEL;		
			} else if (id == FACEBOOK_CHANNEL.id) {
				retVal = FACEBOOK_CHANNEL;
			} else if (id == WHATSAPP_CHANNEL.id) {
				retVal = WHATSAPP_CHANNEL;
			} else if (id == KAKAO_CHANNEL.id) {
				retVal = KAKAO_CHANNEL;
			} else if (id == WECHAT_CHANNEL.id) {
				retVal = WECHAT_CHANNEL;
			} else if (id == VK_CHANNEL.id) {
				retVal = VK_CHANNEL;
			} else if (id == FEEDBACK_CHANNEL.id) {
				retVal = FEEDBACK_CHANNEL;
			} else if (id == KIK_CHANNEL.id) {
				retVal = KIK_CHANNEL;
			} else if (id == LINE_CHANNEL.id) {
				retVal = LINE_CHANNEL;
			}  else if (id == VIBER_CHANNEL.id) {
			 	retVal = VIBER_CHANNEL;
			} else if (id == SMS_CHANNEL.id) {
				retVal = SMS_CHANNEL;
			} else if (id == GOOGLE_HANGOUTS_CHANNEL.id) {
				retVal = GOOGLE_HANGOUTS_CHANNEL;
			} else if (id == SKYPE_CHANNEL.id) {
				retVal = SKYPE_CHANNEL;
			} else if (id == SLACK_CHANNEL.id) {
				retVal = SLACK_CHANNEL;
			} else if (id == ODNOKLASSNIKI_CHANNEL.id) {
				retVal = ODNOKLASSNIKI_CHANNEL;
			} else if (id == SNAPCHAT_CHANNEL.id) {
				retVal = SNAPCHAT_CHANNEL;
			} else if (id == INSTAGRAM_CHANNEL.id) {
				retVal = INSTAGRAM_CHANNEL;
			} else if (id == PINTEREST_CHANNEL.id) {
				retVal = PINTEREST_CHANNEL;
			} else if (id == LINKEDIN_CHANNEL.id) {
				retVal = LINKEDIN_CHANNEL;
			} else if (id == TANGO_CHANNEL.id) {
				retVal = TANGO_CHANNEL;
			} else if (id == TUMBLER_CHANNEL.id) {
				retVal = TUMBLER_CHANNEL;
			} else if (id == GROUPME_CHANNEL.id) {
				retVal = GROUPME_CHANNEL;
			} else if (id == IMO_CHANNEL.id) {
				retVal = IMO_CHANNEL;
			} else if (id == TELEGRAM_CHANNEL.id) {
				retVal = TELEGRAM_CHANNEL;
			} else if (id == GOOGLE_MESSENGER_CHANNEL.id) {
				retVal = GOOGLE_MESSENGER_CHANNEL;
			} else if (id == CUSTOM_CHANNEL.id) {
				retVal = CUSTOM_CHANNEL;
			} else if (id == IN_APP_PURCHASE_CHANNEL.id) {
				retVal = IN_APP_PURCHASE_CHANNEL;
			}
			return retVal;
		}
		
		/**
		 * Scans values() in a loop and stops at the first match. For example, isValidType(2) is
		 * false, even though getById(2) still returns a constant.
		 */
		public static boolean isValidType(int channelTypeId){
			boolean valid = false;
			for (NormeZoEventTypes channelType : NormeZoEventTypes.values()) {
				if (channelType.id == channelTypeId) {
					valid = true;
					break;
				}
			}
			return valid;
		}
	}
	
	/** Events sub result values **/
	static enum NormeZoEventSubResult{
		/** - Default value**/
		NONE(0),
		ERROR_OPENING_APPSTORE(1),
		ERROR_APP_PACKAGE_DOESNT_EXIST(2),
		TRIGGERED_ACTION_RESULT_OK(3),
		POSITIVE(4),
		NEGATIVE(5),
		ERROR_MSG_NULL(6),
		ERROR_ACTIVITY_NOT_FOUND(7),
		ERROR_OPENNING_ACTIVITY(8),
		ERROR_SHORT_URL_NOT_GENERATED(21),
		ACTION_OVERRIDE_NOT_IMPLEMENTED_FOR_EVENT_TYPE(22),
		NO_TWO_PHASE_CONFIGURATION(23);
		

		/**
		 * The ids jump from 8 to 21, so no constant has a value from 9 through 20.
		 */
		private int id;
		
		private NormeZoEventSubResult(int id){this.id = id;}

		/**
		 * Any id without a match falls back to NONE. For example, getById(9) gives NONE, and so
		 * does id 0, through the starting value. A new constant needs its own branch here.
		 */
		public static NormeZoEventSubResult getById(int id){
			NormeZoEventSubResult retVal = NONE;
			if(id == ERROR_OPENING_APPSTORE.getId()){
				retVal = ERROR_OPENING_APPSTORE;
			} else if(id == ERROR_APP_PACKAGE_DOESNT_EXIST.getId()){
				retVal = ERROR_APP_PACKAGE_DOESNT_EXIST;
			} else if(id == TRIGGERED_ACTION_RESULT_OK.getId()){
				retVal = TRIGGERED_ACTION_RESULT_OK;
			} else if(id == POSITIVE.getId()){
				retVal = POSITIVE;
			} else if(id == NEGATIVE.getId()){
				retVal = NEGATIVE;
			} else if(id == ERROR_MSG_NULL.getId()){
				retVal = ERROR_MSG_NULL;
			} else if(id == ERROR_ACTIVITY_NOT_FOUND.getId()){
				retVal = ERROR_ACTIVITY_NOT_FOUND;
			} else if(id == ERROR_OPENNING_ACTIVITY.getId()){
				retVal = ERROR_OPENNING_ACTIVITY;
			} else if(id == ERROR_SHORT_URL_NOT_GENERATED.getId()){
				retVal = ERROR_SHORT_URL_NOT_GENERATED;
			} else if (id == ACTION_OVERRIDE_NOT_IMPLEMENTED_FOR_EVENT_TYPE.getId()) {
				retVal = ACTION_OVERRIDE_NOT_IMPLEMENTED_FOR_EVENT_TYPE;
			} else if (id == NO_TWO_PHASE_CONFIGURATION.getId()) {
				retVal = NO_TWO_PHASE_CONFIGURATION;
			}

			return retVal;
		}
		
		public int getId(){return this.id;}
		
	}
	
}
