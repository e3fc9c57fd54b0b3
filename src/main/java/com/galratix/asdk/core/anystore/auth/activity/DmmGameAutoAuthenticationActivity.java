/*
 * Adds no code, so it behaves exactly like DmmGameAuthenticationActivity under its own class name.
 */
package com.galratix.asdk.core.anystore.auth.activity;

public class DmmGameAutoAuthenticationActivity extends DmmGameAuthenticationActivity {

}
