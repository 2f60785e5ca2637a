package net.dravivan.cloud.sdk;

import android.content.Context;

import net.dravivan.cloud.sdk.entity.EntCrossPromotion;
import net.dravivan.cloud.sdk.entity.EntRewardCPA;
import net.dravivan.cloud.sdk.entity.EntRewardCPI;

import org.json.JSONObject;

final class ComReward {

	void clickRewardCPAMoveOut(Context context, String incentiveId, String incentiveType, EntRewardCPA entRewardCPA) {
	}

	void clickRewardCPIMoveOut(Context context, String incentiveId, String incentiveType, EntRewardCPI entRewardCPI) {
	}

	void clickCrossPromotionMoveOut(Context context, String incentiveId, String incentiveType, EntCrossPromotion entCrossPromotion) {
	}

	void clearFlg() {
	}

	void sendRegistIncentiveCPA(Context context, String incentiveId) {
	}

	void sendCompleteCPI(Context context, String incentiveId) {
	}

	void sendCrossPromotion(Context context, String incentiveId, String incentiveType, EntCrossPromotion entCrossPromotion) {
	}

	void checkRewardsAchieveStatus(Context context, String incentiveId) {
	}

	void sendImpression(Context context, JSONObject json) {
	}
}
