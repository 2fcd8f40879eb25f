/*
 * Holds one immutable signing setup: id, keystore, alias, uuid, the two passwords and a
 * saved-password flag. It round-trips through JSON and converts to and from SigningConfig. All
 * JSON work uses the shared Gson instance from ProjectConfig's companion. The SerializedName
 * annotations fix the JSON keys independently of the Java field names. The companion parses a
 * single object, builds one from a SigningConfig, and writes a whole list at once.
 */
package com.pridavo.lormerex.project;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class SigningConfigWithPassword {
   public static final SigningConfigWithPassword.Companion Companion = new SigningConfigWithPassword.Companion((DefaultConstructorMarker)null);
   @SerializedName("id")
   private final long id;
   @SerializedName("keystore")
   private final String keystore;
   @SerializedName("alias")
   private final String alias;
   @SerializedName("uuid")
   private final String uuid;
   @SerializedName("password")
   private final String password;
   @SerializedName("aliasPassword")
   private final String aliasPassword;
   @SerializedName("hasSavedPassword")
   private final boolean hasSavedPassword;

   public SigningConfigWithPassword(long id, String keystore, String alias, String uuid, String password, String aliasPassword, boolean hasSavedPassword) {
      super();
      this.id = id;
      this.keystore = keystore;
      this.alias = alias;
      this.uuid = uuid;
      this.password = password;
      this.aliasPassword = aliasPassword;
      this.hasSavedPassword = hasSavedPassword;
   }

   public final long getId() {
      return this.id;
   }

   public final String getKeystore() {
      return this.keystore;
   }

   public final String getAlias() {
      return this.alias;
   }

   public final String getUuid() {
      return this.uuid;
   }

   public final String getPassword() {
      return this.password;
   }

   public final String getAliasPassword() {
      return this.aliasPassword;
   }

   public final boolean getHasSavedPassword() {
      return this.hasSavedPassword;
   }

   public final String toJson() {
      String json = ProjectConfig.Companion.getGSON$lormerex_release().toJson(this);
      return json;
   }

   public final SigningConfig toSigningConfig() {
      // SigningConfig's constructor takes no id, so it is set afterwards. Without this step the id
      // would be lost in the conversion.
      SigningConfig config = new SigningConfig(this.keystore, this.alias, this.uuid, this.password, this.aliasPassword, this.hasSavedPassword);
      config.setId(this.id);
      return config;
   }

   public static final class Companion {
      public final SigningConfigWithPassword fromJson(String json) {
         SigningConfigWithPassword config = null;

         try {
            // Any exception thrown during parsing is swallowed here, including one caused by
            // malformed JSON, so callers must check the result for null.
            config = ProjectConfig.Companion.getGSON$lormerex_release().fromJson(json, SigningConfigWithPassword.class);
         } catch (Exception e) {
            // Unparsable input yields null.
         }

         return config;
      }

      public final SigningConfigWithPassword fromSigningConfig(SigningConfig config) {
         // Copies every field including the id, which makes this the inverse of toSigningConfig.
         return new SigningConfigWithPassword(config.getId(), config.getKeystore(), config.getAlias(), config.getUuid(), config.getPassword(), config.getAliasPassword(), config.getHasSavedPassword());
      }

      public final String toJson(List<SigningConfigWithPassword> signingConfigs) {
         // Writes the list as a JSON array whose elements use the same keys as the single-object
         // toJson.
         String json = ProjectConfig.Companion.getGSON$lormerex_release().toJson(signingConfigs);
         return json;
      }

      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
