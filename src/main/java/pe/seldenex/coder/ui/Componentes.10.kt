package pe.seldenex.coder.ui
