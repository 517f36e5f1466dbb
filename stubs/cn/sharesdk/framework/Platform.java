// Stand-in for ShareSDK (a share service, not rebuilt here): a share target (type only; the
// stand-in reports results without one).
package cn.sharesdk.framework;

public class Platform {
}
