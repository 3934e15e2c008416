/*
 * Wraps the PbDrmManager singleton to check, enable and store per-user DRM keys, and handleDrm
 * combines these calls to prepare a user for DRM content.
 */
package com.cyvevo.bookland.mvc.model;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AccessToken;
import com.cyvevo.bookland.models.DrmAuthorizationResponse;
import com.cyvevo.pbdrm.PbDrmManager;

import java.io.IOException;

import org.json.JSONException;

public class DrmModel {
  public static final String KEY_DEVICE_ID = "DrmModel.KEY_DEVICE_ID";

  public static final String TAG_DRM_USER_ID = "doc.drm.user_id";
  public static final String TAG_SERVER_BOOK_ID = "doc.libronet.book_id";
  public static final String TAG_RENT_EXPIRE_FROM = "doc.libronet.expire_from";
  public static final String TAG_RENT_EXPIRE_AT = "doc.libronet.expire_at";

  public static final String EXT_LNDRM = ".lndrm";
  public static final String MIME_TYPE_LNDRM = "application/x-libronet-drm";

  /*package*/DrmModel() {
  }

  public boolean isEnabled(String userId) {
    return PbDrmManager.getInstance().isEnabled(userId);
  }

  public boolean setEnabled(String userId, boolean enabled) {
    return PbDrmManager.getInstance().setEnabled(userId, enabled);
  }

  public boolean exists(String userId) {
    return PbDrmManager.getInstance().exists(userId);
  }

  public boolean save(DrmAuthorizationResponse response) {
    // A null response is reported as false instead of being passed to the store.
    if (response == null)
      return false;
    return PbDrmManager.getInstance().save(
        response.getUserId(),
        response.getPrivateKey(),
        response.getPublicKey(),
        response.getXorKey(), true);
  }

  /**
   * Both arguments must be non-null. A user with no stored entry is authorized with the server
   * using the access token, and the response's user id and keys are saved. A user whose entry
   * exists but is disabled is enabled again; otherwise nothing happens. If the save or the enable
   * fails, a RuntimeException is thrown, and a null authorization response counts as a failed
   * save.
   */
  public void handleDrm(String userId, AccessToken accessToken)
      throws IOException, JSONException, InterruptedException, AccountModel.AccountChangedException {
    if (userId == null) {
      throw new IllegalArgumentException("userId == null");
    }
    if (accessToken == null) {
      throw new IllegalArgumentException("accessToken == null");
    }
    if (!exists(userId)) {
      DrmAuthorizationResponse drmAuthResponse = ManagersFactory.getCommunicationManager()
          .drmAuthorize(accessToken);
      if (!save(drmAuthResponse)) {
        throw new RuntimeException("Can't save userId: " + userId);
      }
    } else if (!isEnabled(userId)) {
      if (!setEnabled(userId, true)) {
        throw new RuntimeException("Can't enabled userId: " + userId);
      }
    }
  }
}
