/*
 * Provides the fixed values that this MSSNetworkClient subclass supplies through protected
 * overrides: a byte array, a long string, a list of fingerprints and two port numbers. Each
 * override returns a literal, so nothing here is computed or kept as state, and changing a value
 * changes only what the parent receives.
 */
package it.fenrarel.spesaself;

import it.app3.android.apps.mss.MSSNetworkClient;

public class SpesaSelfNetworkClient extends MSSNetworkClient
{
	@Override
	protected byte[] getLv0() {
		// getBytes() with no charset uses the platform default; this literal is all ASCII, so the
		// result is 32 bytes, one per character, and a fresh array on every call.
		return "LCzGLYAJMUgKMSxWIQkxSAoxLFbBvrBZ".getBytes();
	}
	
	@Override
	protected String getIdRsa() {
		
		// A string literal is a single interned constant, so every call returns the same instance
		// without building a new string.
		return "vp2mLJ9ycrB8Hfa7oxsU+wHCU2xHhjudVHqdnLHK8d2fNImwUU5MTz0koikacZSq7asirmgtCVnSoaJE1rODeevoeUlNOXBbpW1VroxiJ10dcCDhgPXguwK3JPZ86t+1+4/t18DcMe64aJqS8/m3APB0DphfxkovbdrMMydwxyC/5IhIDtilh+BoOU2Dl1mIU+IFZFzSJID/R9HleG5OGkoEYkaO88ftkMxEyT1QoYAp7xap7HEP+wmDsNqibJ10KAzHKU8zCao4p43pPFsKmsnmXYEoVOyF1dG9/kFB9q/rYAhVIGd4WRktjtDZsGOuc6f9m2eHE/7ShuRdqOmM7jDgJzVeMY9YVdOBSMvaYopoaz8h+b2ty0YekDs58ofqubvoDS/1QLfUpzZ+nNAPOTKcWVIFJcNsJHLNa1QkTMiXfiweoI2EnAKcjrVu54XfvWD6FnFDlee0RmSvyeWTdcuLa7dvXg6nrdN/TlWr5pGHnxBeUVspfbzTNCOIcAPlYyO8Q6+A5cOXf6mfz4Dm2r9q2JW/GWvpOIfDxZosLwGwwxzcubr07v6TSItsIUiTbf4YQaVjBmS6bM8QkdEHCmaXHdT+FHEWdYBUtI2IAP4/gjTSNDW51Y0W+5eEivwWLFgWTTmLZCI6ANSjveO2SSd9uwTkwxJ3B/hezBgipa2e6/wywhTqQYvObJKOoSYfu7qDdmneB29We2lM+47UZjBLYqoxt0y/ulZoqZB+zAJ8YsYPKqz6TkStIuVak2jRP8gmFtryNi2p9OYrNiGkDHrbDGnF4wSZB9D8AnAqlbEJPBh3mq8DdfVMy/NwUvqU41gGL4WbBOEOYg34lHzXgKrj5xX9Ejebif8GC57j/RcTO2HA4M63j6yD0a/WkecuKyo0AV7a+DC+LPRbZ5oXHW53rMhgH+UimqDv/+kRW5lKhkSFhvEH8hu8269NH/nIoWomMcARVPXn1M2CCGGrg2e7z7zt5GP1voo2E8Bm/QEhkFCNyLguakAq6MR7G7yWfXK7fiGqKcifnP860ExRib3zTMCfDpwDI/ZGy9IQ0us/RqpuCrTh/VTnvnGd71RX6CyP+MkWWCGe48k/SeoOKNRz863QpgXiMoYqNlWx8mHAfc65cSXSUVisCKflsTGJSugm9/ZJaMQVvdcO/cKfWumru0IMu+kKbJQP0zmQPUW8z30SiQNYetcx9Lk7rEYoxRMfSjTVZU5NOr0GsZhJV0W/D65TYa8UfNp3lJjHCMfbgWPz39Y8HCP1cQbcezvzte8kn/VVUuwOcX+aIrYzHEtcyS+2HAO29pxEj5R2broYi3PWtKiVgIxB4l0BfP0y2EgPoyKR0lMdr7CaHGU/TEnV+3XMTctuPv7umM+Dtp6G/WON2fn9dRCnsYADyPqcU54l5/b74uphDKtpCVvSn2Z6KkL7uIZRyMv3KQ1zJUSeBOlQ9mBAjY6yyRl/YWduaD9z1XdQH5+le6Y2KeeBAz4LJPvqunUb4Vci12qBVNXqthDFOpZyQYfunAaPLvJnXABTrhAoOMpzymF49IqSK4SUp93QcRkxSNHsmPVhN5qfBijQb9pIgfrk8kbRPxIBzVNqP9aao2sZQuLyXyaKBND5ItZLeETmHkNCDinZt2YldjFlTdv1CuoahjYhq8b8a8RL2F+qWncdZ9WgfcBVl1wjTIV9hfk0XrEH1M9JzIjIdvKK1fyAVZcE/DhM/4vbNGGg+bId4fGkZ+W8tASS+x7ATf4e5irTMkd7U/ZX8XGI5KjGyc6/fLp5oSq2JuFJLgPsHpKpHXh+CvLPjn9/3rK8Dll9UPhTsf4j33iL5xhN/d5m3x4tuNXWWoB38WV9JQvA9mOffqN8cqJ+ZonTXhxYKR23ZLXSOs3EPzgVZzFAwoaZc8mXlbKzLj0rU/+dTBOQeanb9sGJpEFEtjDye9SKpb4q5h3+RxYFfwiBAs3r3Lab0oADTEFwFr0kWSTOTgiGfD57gqkxW3UFzjLLpdfhLz8DSpkdUgmUAmGQ5VHInBbZzX2tLB1LNnTdul6/zT03N81UVNZCva4jGe7MEf8tfWlpFDqsZwrL0pIl0Arbnl6JnKO0pDcAwqJXWR+jueM3VGGgCc7+21/FbrW/Uqkv+/dSyqizBbBhV3J0yCMa99L+s/rcW9dEkqrnv+G1t905WTB0//GaZH5LFGG+aCp17nenSGSNo9zqNlyiFtS48mRHZbKPW7UJnJ/xSi1AA1Orhb/UdPj6Zu1HSwwemXd6B5i3LK7/bCwv8y1hpd3lfU0Pz6i9IR6rBGEugjbQR+E7rHatKIc8GzdAqRHbGw==";
	}

	@Override
	protected String[] getKnownFingerprints() {
		// A new one-element array is built per call, so a caller that alters it cannot change
		// later results; more accepted fingerprints would be added as further elements.
		return new String[] { "txyroFc1DDPyJA5kK13m7nuY19+/zoGXImT5Yj5q4xuph4sUilXAh0cBU9ywNLTR" };
	}

	@Override
	protected int getSshLocalPort() {
		return 10006;
	}

	@Override
	protected int getSshHostPort() {
		return 3516;
	}
}
