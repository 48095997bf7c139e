/*
 * Application object that starts Koin once per process and lazily creates one analytics tracker.
 * onCreate builds a Koin module by hand from Java, declaring AuthenticationService as a root-scope
 * singleton, then starts Koin with it. getTracker is synchronized, so every caller shares one
 * Tracker built from the ga_tracking_id resource.
 */
package com.ralneria.android.learnenglish;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ralneria.feature.authentication.firebase.service.AuthenticationService;

import java.util.Collections;

import kotlin.Unit;
import kotlin.jvm.JvmClassMappingKt;

import org.koin.core.KoinApplication;
import org.koin.core.context.DefaultContextExtKt;
import org.koin.core.context.GlobalContext;
import org.koin.core.definition.BeanDefinition;
import org.koin.core.definition.Kind;
import org.koin.core.instance.SingleInstanceFactory;
import org.koin.core.module.Module;
import org.koin.core.registry.ScopeRegistry;
import org.koin.dsl.ModuleDSLKt;

/**
 * Holds the analytics tracker and starts Koin, which provides the AuthenticationService.
 */
public class RalneriaLearnEnglishApp extends Application {
	private Tracker tracker;

	@Override
	public void onCreate() {
		super.onCreate();
		// Koin is started once a process.
		if (GlobalContext.INSTANCE.getOrNull() == null) {
			Module module = ModuleDSLKt.module(false, mod -> {
				// A single-instance factory runs the lambda on the first lookup, and every later
				// lookup gets that same AuthenticationService.
				mod.indexPrimaryType(new SingleInstanceFactory<>(new BeanDefinition<AuthenticationService>(
						ScopeRegistry.Companion.getRootScopeQualifier(), JvmClassMappingKt.getKotlinClass(AuthenticationService.class),
						null, (scope, params) -> new AuthenticationService(), Kind.Singleton, Collections.emptyList(), null)));
				// The module DSL takes a Kotlin function, which must return Unit.
				return Unit.INSTANCE;
			});
			DefaultContextExtKt.startKoin(KoinApplication.Companion.init().modules(module));
		}
	}

	/**
	 * Built on first call; synchronized so two threads cannot each create a tracker.
	 */
	public synchronized Tracker getTracker() {
		if (tracker == null)
			tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
		return tracker;
	}
}
