/*
 * Registered on Cli as JCommander's cross-parameter validator; its validate returns without
 * throwing for any parameter map.
 */
package com.obmevan.falcon.cli;

import com.beust.jcommander.IParametersValidator;
import com.beust.jcommander.ParameterException;

import java.util.Map;

public class CliParameterValidator implements IParametersValidator {
    @Override
    public void validate(Map<String, Object> parameters) throws ParameterException {
    }
}
