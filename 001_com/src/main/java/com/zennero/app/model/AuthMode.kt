/*
 * Five fixed modes: PIN or password login, registration, password recovery and setup wizard.
 */
package com.zennero.app.model

enum class AuthMode {
    LOGIN_PIN,
    LOGIN_PASSWORD,
    REGISTER,
    FORGOT_PASSWORD,
    SETUP_WIZARD
}
