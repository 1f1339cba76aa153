package org.tinylog.throwable;

import java.util.List;

/** Throwable filter that unpacks a chain of cause exceptions. */
public final class UnpackThrowableFilter extends AbstractThrowableFilter {

	public UnpackThrowableFilter() {
		this(null);
	}

	/**
	 * @param arguments
	 *            Names of wrapper exception classes
	 */
	public UnpackThrowableFilter(final String arguments) {
		super(arguments);
	}

	@Override
	public ThrowableData filter(final ThrowableData data) {
		// Recurses until a throwable has no cause, or, with arguments given, until its class name
		// is not one of them; the innermost kept throwable is returned.
		ThrowableData cause = data.getCause();
		if (cause != null) {
			List<String> arguments = getArguments();
			// With no class names configured, every cause link is unwrapped.
			if (arguments.isEmpty()) {
				return filter(cause);
			} else {
				for (String argument : arguments) {
                    if (argument.equals(data.getClassName())) {
                        return filter(cause);
                    }
                }
			}
		}
		return data;
	}

}
