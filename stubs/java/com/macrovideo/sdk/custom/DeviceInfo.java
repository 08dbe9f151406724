// Stand-in for com.macrovideo.sdk.custom.DeviceInfo (the vendor SDK class, not available): an empty
// base class, because the app only extends it and uses none of its members.
package com.macrovideo.sdk.custom;

public class DeviceInfo {
}
