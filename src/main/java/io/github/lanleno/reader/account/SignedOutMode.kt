/*
 * Selects which action and submit label the signed-out form presents.
 */
package io.github.lanleno.reader.account

/**
 * The modes of the signed-out form: [SignIn], [Create] an account, or [Forgot] to request a
 * password reset code.
 */
internal enum class SignedOutMode {
  SignIn,
  Create,
  Forgot,
}
