// Stand-in for the base SDK's service annotation: marks a ServiceManager implementation (binding is done by
// the *_ServiceFactory classes).
package com.taptap.sdk.servicemanager.annotation

@Target(AnnotationTarget.CLASS)
annotation class Service
