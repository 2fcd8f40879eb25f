package com.pridavo.lormerex.core.shell

/**
 * Options for a shell that runs a helper process, made by scripts.
 */
class ShellOptions
