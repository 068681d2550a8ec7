/*
 * Holds the backend endpoint URLs as compile-time string constants. Every endpoint is BASE_URL
 * plus a relative path, so changing BASE_URL moves all of them at once. Paths ending in a slash
 * leave room for a further segment to be appended. headerClientType is a whole header line rather
 * than a URL.
 */
package com.zalveza.kommas.http

object NetworkUtilities {

    const val BASE_URL : String = "https://backend.example/api/"
    /**
     * Holds both the header name and its value in one "Name: value" string.
     */
    const val headerClientType: String = "Content-Type: application/json"

    /**
     * Joining const vals with + still gives a compile-time constant, which is what allows each
     * endpoint to be const.
     */
    const val check : String = BASE_URL + "auth/check"
    /**
     * Resolves to the same URL as registrationProfession.
     */
    const val getLocation : String = BASE_URL + "auth/registration/location"
    const val getProfessioin : String = BASE_URL + "auth/registration/profession"
    /**
     * A segment x appended here gives BASE_URL + "community/x".
     */
    const val getCommunityDetail : String = BASE_URL + "community/"
    const val getCommunityList : String = BASE_URL + "community/user/"
    const val memberByCommunity : String = BASE_URL + "community/member/by-community-id/"

    // Auth
    const val registrationStepOne : String = BASE_URL + "auth/registration"
    const val registrationVerification : String = BASE_URL + "auth/registration/validate-code"
    const val registrationDomicile : String = BASE_URL + "auth/registration/domicile"
    const val registrationProfession : String = BASE_URL + "auth/registration/profession"
    const val registrationUpdateProfile : String = BASE_URL + "auth/registration/upload-photo/"
    const val forgotPasswordSendEmail : String = BASE_URL + "auth/forgot-password"
    const val forgotPasswordSendNewPassword : String = BASE_URL + "auth/forgot-password/change"
    const val resendCode : String = BASE_URL + "auth/registration/resend-code"
    const val changePhoneNumber : String = BASE_URL + "auth/registration/change-phone-number"
    const val communityInvitation : String = BASE_URL + "auth/registration/community-invitation/"
    const val login : String = BASE_URL + "auth/login"
    const val logout : String = BASE_URL + "auth/logout"

    // User
    const val member : String = BASE_URL + "user/"
    const val changeAvatar : String = BASE_URL + "user/change-photo/"
    const val changePassword : String = BASE_URL + "user/reset-password/"

    // Community
    const val search : String = BASE_URL + "community/search"
    const val inviteMember : String = BASE_URL + "community/invitation/invite"

    // Event Woro
    const val woro : String = BASE_URL + "event/"

    // Event Participant
    const val participate : String = BASE_URL + "event/response/participant"
    const val vote : String = BASE_URL + "event/response/vote"
}
