package com.velbevik.model;

import android.content.Context;

/**
 * Holds the fields of one share action; the getters and setters only store and return values, so
 * nulls pass through unchanged.
 */
public final class ShareSettings {
   public int rating;
   public String description;
   public String title;
   public String imageUrl;
   private String shareText;
   private String shareUrl;
   private String email;
   private String phone;
   private String accountId;
   private String accountToken;
   private String sharePlatform;
   private String userName;
   /**
    * Starts as "share_no_account" so a fresh instance reports no linked account until a caller
    * sets another type.
    */
   public String shareAccountType = "share_no_account";

   /**
    * The Context argument is not read here or in any other accessor of this class, so callers may
    * pass whatever they hold.
    */
   public final void setUserName(String value, Context context) {
      // The conditional yields value either way, so null is stored as null and nothing is trimmed
      // or copied.
      this.userName = value == null?null:value;
   }

   public final String getUserName(Context context) {
      String result;
      // Returns the stored field as is; a value never set comes back as null.
      if((result = this.userName) == null) {
         result = null;
      }

      return result;
   }

   public final void setPhone(String value, Context context) {
      this.phone = value == null?null:value;
   }

   public final String getPhone(Context context) {
      String result;
      if((result = this.phone) == null) {
         result = null;
      }

      return result;
   }

   public final void setShareText(String value, Context context) {
      this.shareText = value == null?null:value;
   }

   public final String getShareText(Context context) {
      String result;
      if((result = this.shareText) == null) {
         result = null;
      }

      return result;
   }

   public final void setSharePlatform(String value, Context context) {
      this.sharePlatform = value == null?null:value;
   }

   public final String getSharePlatform(Context context) {
      String result;
      if((result = this.sharePlatform) == null) {
         result = null;
      }

      return result;
   }

   public final void setAccountToken(String value, Context context) {
      this.accountToken = value == null?null:value;
   }

   public final String getAccountToken(Context context) {
      String result;
      if((result = this.accountToken) == null) {
         result = null;
      }

      return result;
   }

   public final void setAccountId(String value, Context context) {
      this.accountId = value == null?null:value;
   }

   public final String getAccountId(Context context) {
      String result;
      if((result = this.accountId) == null) {
         result = null;
      }

      return result;
   }

   public final void setEmail(String value, Context context) {
      this.email = value == null?null:value;
   }

   public final String getEmail(Context context) {
      String result;
      if((result = this.email) == null) {
         result = null;
      }

      return result;
   }

   public final void setShareUrl(String value, Context context) {
      this.shareUrl = value == null?null:value;
   }

   public final String getShareUrl(Context context) {
      String result;
      if((result = this.shareUrl) == null) {
         result = null;
      }

      return result;
   }
}
