/*
 * Builds the login response sent to web clients. updateForLoginFailure turns a PssLoginException's
 * connection error into a client-facing LoginFailure code, an optional error message and a set of
 * flags, and updateForNewPasswordInvalid covers a rejected new password. mapFailure picks a
 * FailureMapping through the keyed, reasonMessage and noMessage helpers. updateForLoginFailure
 * then applies that mapping and adds two-factor, user-agreement and bad-name or no-permission
 * state. The public fields form the serialized payload.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.i18n.UiBundle.Accessor;
import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException.ConErr;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.util.Log;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement(name = "LoginResponseAdto")
public class LoginResponseAdto {

    private static final Log LOG = Log.makeLog();

    /**
     * Result of mapping one ConErr: the code to report, an optional message key to localize, and
     * whether to use the exception's own message when there is no key. When both are set,
     * messageKey wins over useReasonMessage.
     */
    private record FailureMapping(
            LoginFailure failure,
            UiBundle.Key messageKey,
            boolean useReasonMessage) {
    }

    @Schema(description = "Is login successful") public boolean success;
    @Schema(description = "Reason for login failure") public LoginFailure failure;
    @Schema(description = "Login failure message") public String errorMessage;
    @Schema(description = "Is login bad name") public boolean badName;
    @Schema(description = "Does login user have no permissions") public boolean noPermission;
    /**
     * Boxed, so it stays null unless a caller assigns it; nothing in this class writes it.
     */
    @Schema(description = "Is Password non persistent") public Boolean passwordChangeNotPersistent;
    // The reason for the login failure, sent to the client
    public static enum LoginFailure {
        AUTH_FAILED,
        ACCOUNT_LOCKED,
        NO_PERMISSION,
        TOO_MANY_FAILURES,
        TEMPORARY_PASSWORD_EXPIRED,
        PASSWORD_CHANGE_REQUIRED,
        NEW_PASSWORD_INVALID,
        VERSION_MISMATCH,
        SERVER_ERROR,
        UNKNOWN,
        TWO_FACTOR_AUTHENTICATION_REQUIRED,
        TWO_FACTOR_AUTHENTICATION_FAILED,
        LOGIN_BY_EMAIL_REQUIRED
    };

    @Hidden
    public ApiInterfaceVersion interfaceVersion = new ApiInterfaceVersion();
    @Schema(description = "User agreement text") public String userAgreement;
    @Schema(description = "Is Password non persistent") public boolean twoFactorAuthenticationRequired;
    @Schema(description = "Is Password non persistent") public String userAgreementTitle;
    @Schema(description = "User agreement acceptance text") public String userAgreementAcceptanceText;
    @ArraySchema(schema = @Schema(description = "password rules")) public List<String> passwordComplexityRules;

    /**
     * Records a failed login on this response. A null connection error falls back to UNKNOWN with
     * no message. Every failure except ACCOUNT_NO_PERMISSIONS sets badName, including the null
     * case and server errors. ACCOUNT_NO_PERMISSIONS sets noPermission instead.
     */
    public void updateForLoginFailure(PssLoginException reason, Accessor uiBundle, Logic logic) {
        ConErr err = reason.getConnectionError();
        FailureMapping mapping = err == null ? noMessage(LoginFailure.UNKNOWN) : mapFailure(err, reason);
        this.failure = mapping.failure();
        // When neither a key nor the reason message applies, errorMessage keeps whatever it held
        // before, which is null on a fresh object. For example, LOGIN_INVALID_ADDRESS has no key,
        // so the exception's getMessage() text is sent without localization.
        if (mapping.messageKey() != null)
            this.errorMessage = uiBundle.getString(mapping.messageKey());
        else if (mapping.useReasonMessage())
            this.errorMessage = reason.getMessage();

        // TWO_FACTOR_AUTHENTICATION_THROTTLED also maps to TWO_FACTOR_AUTHENTICATION_FAILED, so a
        // throttled attempt sets this flag too.
        if (failure == LoginFailure.TWO_FACTOR_AUTHENTICATION_REQUIRED || failure == LoginFailure.TWO_FACTOR_AUTHENTICATION_FAILED)
            this.twoFactorAuthenticationRequired = true;
        // The agreement case reports UNKNOWN with no message. Instead, the client receives the
        // agreement text, title and acceptance text read from settings.
        if (err == ConErr.ACCOUNT_NOT_ACCEPTED_AGREEMENT)
            populateUserAgreement(logic);

        if (err == ConErr.ACCOUNT_NO_PERMISSIONS)
            noPermission = true;
        else
            badName = true;
    }

    /**
     * A switch expression with no default, so every ConErr constant must have a case, and a new
     * constant fails compilation until it is mapped here. Some codes are renamed for the client:
     * ACCOUNT_SUSPENDED becomes ACCOUNT_LOCKED, and ACCOUNT_LOCKED becomes TOO_MANY_FAILURES.
     */
    private static FailureMapping mapFailure(ConErr err, PssLoginException reason) {
        return switch (err) {
            case AUTH_FAILED -> keyed(LoginFailure.AUTH_FAILED, Key.LoginAuthFailed);
            case ACCOUNT_SUSPENDED -> keyed(LoginFailure.ACCOUNT_LOCKED, Key.LoginAccSuspended);
            case ACCOUNT_LOCKED -> keyed(LoginFailure.TOO_MANY_FAILURES, Key.LoginAccLocked);
            case ACCOUNT_NO_PERMISSIONS -> keyed(LoginFailure.NO_PERMISSION, Key.LoginAccNoPermission);
            case INVALID_USER_ACCOUNT -> keyed(LoginFailure.AUTH_FAILED, Key.LoginInvalidUser);
            case TEMPORARY_PASSWORD_EXPIRED -> keyed(LoginFailure.TEMPORARY_PASSWORD_EXPIRED, Key.LoginTempPasswordExpired);
            case PASSWORD_CHANGE_REQUIRED -> keyed(LoginFailure.PASSWORD_CHANGE_REQUIRED, Key.LoginPasswordReqChange);
            case TWO_FACTOR_AUTHENTICATION_REQUIRED -> keyed(
                    LoginFailure.TWO_FACTOR_AUTHENTICATION_REQUIRED,
                    Key.LoginTwoFactorAuthenticationRequired);
            case TWO_FACTOR_AUTHENTICATION_FAILED -> keyed(
                    LoginFailure.TWO_FACTOR_AUTHENTICATION_FAILED,
                    Key.LoginTwoFactorAuthenticationFailed);
            case TWO_FACTOR_AUTHENTICATION_THROTTLED -> keyed(
                    LoginFailure.TWO_FACTOR_AUTHENTICATION_FAILED,
                    Key.LoginTwoFactorAuthenticationThrottled);
            case VERSION_UPGRADE -> keyed(LoginFailure.VERSION_MISMATCH, Key.LoginVersionUpgrade);
            case CANNOT_CHANGE_PREDEFINED_PASSWORD -> keyed(LoginFailure.AUTH_FAILED, Key.LoginNoRecorderAdminPassword);
            case OAUTH2_SERVER_ERROR -> keyed(LoginFailure.AUTH_FAILED, Key.LoginOAuth2ServerProblem);
            case AUTH_REALM_FAILED -> keyed(LoginFailure.AUTH_FAILED, Key.LoginAuthRealm);
            case INVALID_REALM -> keyed(LoginFailure.AUTH_FAILED, Key.LoginInvalidRealm);
            case LOGIN_INVALID_ADDRESS, INVALID_CLIENT_CERT -> reasonMessage(LoginFailure.AUTH_FAILED);
            case NO_LOGIN_EMAIL -> keyed(LoginFailure.SERVER_ERROR, Key.LoginNoEmail);
            case LOGIN_BY_EMAIL -> keyed(LoginFailure.LOGIN_BY_EMAIL_REQUIRED, Key.LoginByEmailRequired);
            case INFRASTRUCTURE_DIR_ERROR, FILE_SPACE_DIR_ERROR, LOGIN_ERROR, PGDATA_UPGRADE_REQUIRED, RESTART_REQUIRED,
                    SCHEMA_CREATE_FAIL, SCHEMA_UPGRADE_FAIL, SERVER_INIT_FAILED, SERVER_INITIALISING -> keyed(
                    LoginFailure.SERVER_ERROR,
                    Key.LoginServerProblem);
            // Connection-level errors are not expected from a login attempt. They are logged as a
            // warning with the exception and reported as UNKNOWN with a generic connection
            // message.
            case INCOMPATIBLE_CONNECTION, CONNECTION_LOST, CONNECTION_TIMEOUT, ERROR_CONNECTING, CLIENT_DISCONNECTED, MULTIPLE_CONNECTIONS,
                    PERMISSION_ERROR, FIRST_TIME_AUTH_FAIL -> {
                LOG.warn("Unexpected login failure reason: %s (%s)", err, reason);
                yield keyed(LoginFailure.UNKNOWN, Key.LoginConnectionProblem);
            }
            case ACCOUNT_NOT_ACCEPTED_AGREEMENT -> noMessage(LoginFailure.UNKNOWN);
            // These report UNKNOWN and set no message, so errorMessage is left unchanged.
            case CONFIG_DIR_UPDATED, DIR_PERMISSION_ERROR, GRID_WORKER_ERROR, INITIAL_SETUP_REQUIRED, INVALID_TENANT, INVALID_ACCESS_CODE ->
                    noMessage(LoginFailure.UNKNOWN);
        };
    }

    /**
     * Sets only the code and the caller's message; the flags and all other fields are left as they
     * are.
     */
    public void updateForNewPasswordInvalid(String message) {
        this.failure = LoginFailure.NEW_PASSWORD_INVALID;
        this.errorMessage = message;
    }

    private static FailureMapping keyed(LoginFailure failure, Key messageKey) {
        return new FailureMapping(failure, messageKey, false);
    }

    private static FailureMapping reasonMessage(LoginFailure failure) {
        return new FailureMapping(failure, null, true);
    }

    private static FailureMapping noMessage(LoginFailure failure) {
        return new FailureMapping(failure, null, false);
    }

    /**
     * Dereferences logic, so it needs a non-null Logic. It is called only for the agreement case,
     * so other failures never touch logic.
     */
    private void populateUserAgreement(Logic logic) {
        final SettingsController settings = logic.getSettings();
        this.userAgreement = settings.getWebLoginUserAgreement();
        this.userAgreementTitle = settings.getUserAgreementTitle();
        this.userAgreementAcceptanceText = settings.getUserAgreementAcceptanceText();
    }


}
