/*
 * Builds two lookup tables at class load, one for Particle.Type and one for
 * ComplexType.ContentType. Each table is indexed by a constant's ordinal and holds that constant's
 * branch number, starting at 1. Code can then branch on the stored number instead of on the
 * ordinal itself.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.Particle;

// Switch maps from enum ordinals to case indices.
class ComplexTypeInfo$1 {
	static final int[] $SwitchMap$com$obdelio$xml$wxs$validate$ComplexType$ContentType;
	static final int[] $SwitchMap$com$obdelio$xml$wxs$validate$Particle$Type = new int[Particle.Type.values().length];

	static {
		// Each entry is set in its own try block, so a constant missing at run time raises a
		// NoSuchFieldError that is swallowed. That slot stays 0, which matches no numbered branch.
		try {
			$SwitchMap$com$obdelio$xml$wxs$validate$Particle$Type[Particle.Type.SEQUENCE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$obdelio$xml$wxs$validate$Particle$Type[Particle.Type.CHOICE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$obdelio$xml$wxs$validate$Particle$Type[Particle.Type.ALL.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$obdelio$xml$wxs$validate$Particle$Type[Particle.Type.ELEMENT.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$obdelio$xml$wxs$validate$Particle$Type[Particle.Type.WILDCARD.ordinal()] = 5;
		} catch (NoSuchFieldError e) {}
		// Sized from the ContentType constants present at run time, so the table has one slot per
		// ordinal.
		$SwitchMap$com$obdelio$xml$wxs$validate$ComplexType$ContentType = new int[ComplexType.ContentType.values().length];
		try {
			$SwitchMap$com$obdelio$xml$wxs$validate$ComplexType$ContentType[ComplexType.ContentType.EMPTY.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$obdelio$xml$wxs$validate$ComplexType$ContentType[ComplexType.ContentType.DATA.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$obdelio$xml$wxs$validate$ComplexType$ContentType[ComplexType.ContentType.MIXED.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$obdelio$xml$wxs$validate$ComplexType$ContentType[ComplexType.ContentType.ELEMENT_ONLY.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
	}
}
