package com.cisco.cpm.util;

import android.os.Build;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * On API 16 to 18 the default SecureRandom could be seeded badly. There apply() installs, at the
 * highest priority, a provider whose SecureRandom reads /dev/urandom, so new SecureRandom() and the
 * key generators use it. On every other level it does nothing.
 */
public final class PRNGFixes {

	private static final String PROVIDER_NAME = "LinuxPRNG";

	private PRNGFixes() {
	}

	public static void apply() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
				|| Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}
		Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
		if (providers == null || providers.length == 0
				|| !PROVIDER_NAME.equals(providers[0].getName())) {
			Security.insertProviderAt(new LinuxPRNGProvider(), 1);
		}
	}

	private static class LinuxPRNGProvider extends Provider {
		LinuxPRNGProvider() {
			super(PROVIDER_NAME, 1.0, "SecureRandom reading /dev/urandom");
			putService(new Service(this, "SecureRandom", "SHA1PRNG",
					LinuxPRNGSecureRandom.class.getName(), null, null) {
				@Override
				public Object newInstance(Object constructorParameter) {
					return new LinuxPRNGSecureRandom();
				}
			});
		}
	}

	private static class LinuxPRNGSecureRandom extends SecureRandomSpi {
		private static final String URANDOM = "/dev/urandom";

		@Override
		protected void engineSetSeed(byte[] seed) {
			// /dev/urandom seeds itself; a given seed adds nothing
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			try (DataInputStream in = new DataInputStream(new FileInputStream(URANDOM))) {
				in.readFully(bytes);
			} catch (IOException e) {
				throw new SecurityException("Failed to read from " + URANDOM, e);
			}
		}

		@Override
		protected byte[] engineGenerateSeed(int size) {
			byte[] seed = new byte[size];
			engineNextBytes(seed);
			return seed;
		}
	}
}
