/*
 * Plain stand-in for the strongSwan VPN client, which is not available here.
 */
package org.strongswan.android.logic.imc;

public class RemediationInstruction {
}
