/*
 * An activity that adds nothing of its own and inherits all its behavior from
 * UnityPlayerNativeActivity.
 */
package tv.talrotix.app.HelloKittyLab;

public class UnityPlayerActivity extends UnityPlayerNativeActivity
{
}
